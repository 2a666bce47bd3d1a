/*
 * Sizes a TextureView for video from the video size, scale mode, custom scale, display ratio and
 * rotation, and passes SurfaceTexture lifecycle events on to one registered callback. Callers
 * store these values through the setters; none of the setters requests a layout, so the values
 * take effect on the next measure pass. With fitMeasure set at construction, onMeasure uses the
 * simpler measureFixed instead. The view starts non-opaque with alpha 0 and stays invisible until
 * setOpaqueInfo(true).
 */
package com.tencent.qqlive.multimedia.tvkplayer.renderview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;

public class VideoTextureView extends TextureView implements RenderTarget {
    /**
     * Receiver of all four surface events; while null, each event is dropped.
     */
    private RenderTarget.RenderTargetCallback viewCallback;
    /**
     * Degrees last passed to applyRotation; only 90 and 270 change the measured size.
     */
    private int rotation = 0;
    /**
     * Chooses the onMeasure branch: 2 enlarges to fill the view, 1 keeps the view size, 6 fits and
     * then rescales a narrower video, and any other value fits by aspect ratio.
     */
    private int scaleMode = 0;
    /**
     * Multiplies the final measured width and height.
     */
    private float scale = 1f;
    private int videoWidth;
    private int videoHeight;

    /**
     * Display aspect override for the default fit branch; it is used only when both values are
     * nonzero and the use_ratio config is on.
     */
    private int ratioWidth = 0; // 视频比例宽高
    private int ratioHeight = 0;

    private TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (VideoTextureView.this.viewCallback != null) {
                VideoTextureView.this.viewCallback.onSurfaceCreated(surface, width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // With no callback it returns true, which tells TextureView to release the
            // SurfaceTexture itself.
            boolean ret = true;
            if (VideoTextureView.this.viewCallback != null) {
                ret = VideoTextureView.this.viewCallback.onSurfaceDestroyed(surface);
            }
            return ret;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            if (VideoTextureView.this.viewCallback != null) {
                VideoTextureView.this.viewCallback.onSurfaceChanged(surface, width, height);
            }
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            if (VideoTextureView.this.viewCallback != null) {
                // Each frame update is reported as a size change with the view's current size, so
                // onSurfaceChanged fires once per frame.
                VideoTextureView.this.viewCallback.onSurfaceChanged(surface, getWidth(), getHeight());
            }
        }
    };

    private boolean fitMeasure = false;

    public VideoTextureView(Context context, boolean fitMeasure) {
        super(context);
        this.fitMeasure = fitMeasure;
        initView();
    }

    private void initView() {
        // 初始为非不透明且完全透明
        setOpaque(false);
        // Hidden until setOpaqueInfo(true) sets alpha back to 1.
        setAlpha(0);

        // 设置一个略大于1的缩放值
        setScaleX(1.0001f);
        setScaleY(1.0001f);
        //为TextureView设置SurfaceTextureListener
        setSurfaceTextureListener(surfaceListener);
    }

    @Override
    public void setXYaxis(int type) {
        // Resets scale to 1 so a new mode is not combined with an earlier custom scale.
        scaleMode = type;
        scale = 1f;
    }

    @Override
    public void setScaleParam(float scale) {
        // A zero or negative scale is ignored and leaves both the mode and the scale unchanged.
        if (scale > 0) {
            this.scaleMode = 0;  // 设置缩放值后，重置缩放模式，以免影响计算宽高
            this.scale = scale;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fitMeasure) {
            measureFixed(widthMeasureSpec, heightMeasureSpec);
        } else {
            if (videoWidth > 0 && videoHeight > 0) {
                // getDefaultSize returns the spec size for EXACTLY or AT_MOST and falls back to
                // the current view size only for UNSPECIFIED.
                int width = getDefaultSize(getWidth(), widthMeasureSpec);
                int height = getDefaultSize(getHeight(), heightMeasureSpec);
                // 清除上下边距
                FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) getLayoutParams());
                params.topMargin = 0;
                params.bottomMargin = 0;
                Logger.info("MediaPlayerMgr[QQLiveTextureView_N.java]", "onMeasure()videoWidth = " + videoWidth +
                        ", VideoHeight = " + videoHeight + ",width = " + width + ", height = " + height + ", type = " + scaleMode);

                float mulRatio = 1.0f;
                // Fill example: a 1920x1080 video in a 1000x1000 view gives width 1000*1920/1080 =
                // 1777 and height 1000, so the view overflows the window horizontally.
                if (scaleMode == 2) {
                    /**
                     * 满屏逻辑，让计算出来的宽或者高大于等于窗口的宽或者高。
                     */
                    if (videoWidth * height > videoHeight * width) {
                        width = height * videoWidth / videoHeight;
                    } else if (videoWidth * height < videoHeight * width) {
                        height = width * videoHeight / videoWidth;
                    }
                } else if (scaleMode == 1) {
                    // 保持窗口宽高
                } else if (scaleMode != 6) {
                    /**
                     * 按视频宽高比适配；旋转90或270度时，再按窗口宽高计算放大倍数
                     */
                    int scaleVideoWidth = videoWidth;
                    if (ratioWidth != 0 && ratioHeight != 0
                            && TVKMediaPlayerConfig.PlayerConfig.use_ratio.getValue()) {
                        // Example: a 720x576 video with ratio 16:9 gives scaleVideoWidth 720*16/9
                        // = 1280.
                        scaleVideoWidth = (int) ((float) videoWidth * ratioWidth / ratioHeight);
                    }
                    int viewWidth = width;
                    int viewHeight = height;
                    // 裁剪
                    if (scaleVideoWidth * height > videoHeight * width) {
                        height = width * videoHeight / scaleVideoWidth;
                    } else if (scaleVideoWidth * height < videoHeight * width) {
                        width = height * scaleVideoWidth / videoHeight;
                    }

                    // After a quarter turn the fitted box is shown with its sides swapped, so
                    // mulRatio is the smaller of viewWidth/height and viewHeight/width. Example: a
                    // 1920x1080 video in a 1000x500 view fits to 888x500; the ratios are 2.0 and
                    // 0.563, so the view is measured at about 500x281 and appears 281 wide and 500
                    // tall.
                    if ((rotation == 90 || rotation == 270) && (width > 0 && height > 0)) {
                        // ratio1, ratio2 and mulRatio are all computed with float division.
                        float ratio1 = viewWidth / (float) height;
                        float ratio2 = viewHeight / (float) width;
                        if (ratio1 < ratio2) {
                            mulRatio = viewWidth / (float) height;
                        } else {
                            mulRatio = viewHeight / (float) width;
                        }
                    }
                } else {
                    /**
                     * 自主进行宽高比全屏的适配
                     */
                    // 裁剪
                    if (videoWidth * height > videoHeight * width) {
                        height = width * videoHeight / videoWidth;
                    } else if (videoWidth * height < videoHeight * width) {
                        width = height * videoWidth / videoHeight;
                        mulRatio = height / (videoWidth / (float) videoHeight * height);
                    }
                }

                Logger.info("MediaPlayerMgr[QQLiveTextureView_N.java]", "mScale = " + scale + ",width = " + width + ", height = " + height);

                // The products are truncated to int, and mulRatio is 1 unless a rotation or mode 6
                // changed it.
                setMeasuredDimension((int) (width * scale * mulRatio), (int) (mulRatio * (height * scale)));
            } else {
                // Until both video dimensions are positive, measuring falls back to the plain
                // TextureView behaviour.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    /**
     * Uses the video size as the default for UNSPECIFIED specs, fits the video aspect ratio into
     * the spec size and applies scale only; it ignores scaleMode, the ratio override and rotation.
     */
    private void measureFixed(int widthMeasureSpec, int heightMeasureSpec) {

        if (videoWidth > 0 && videoHeight > 0) {
            int width = getDefaultSize(videoWidth, widthMeasureSpec);
            int height = getDefaultSize(videoHeight, heightMeasureSpec);
            // 清除上下边距
            FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) getLayoutParams());
            params.topMargin = 0;
            params.bottomMargin = 0;

            if (videoWidth * height > videoHeight * width) {
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < videoHeight * width) {
                width = height * videoWidth / videoHeight;
            }

            setMeasuredDimension((int) (width * scale), (int) (height * scale));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setRatio(int w, int h) {
        // These values are read only by the default fit branch of onMeasure.
        ratioHeight = h;
        ratioWidth = w;
    }

    @Override
    public boolean applyRotation(int rotation) {
        // Rotates the view itself and keeps the angle for later measure passes; it always reports
        // success.
        this.setRotation(rotation);
        this.rotation = rotation;
        return true;
    }


    @Override
    public void setViewCallBack(RenderTarget.RenderTargetCallback callBack) {
        // Replaces any earlier callback; passing null stops forwarding.
        viewCallback = callBack;
    }

    @Override
    public void setOpaqueInfo(boolean isOpaque) {
        // Opacity and alpha are switched together, so a non-opaque view is also fully transparent.
        if (isOpaque) {
            setOpaque(true);
            setAlpha(1);
        } else {
            setOpaque(false);
            setAlpha(0);
        }
    }

}
