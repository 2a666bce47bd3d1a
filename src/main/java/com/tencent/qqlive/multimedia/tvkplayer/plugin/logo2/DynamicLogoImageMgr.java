/*
 * Shows one downloaded logo image as a view inside a player container, sized and placed from the
 * logo's coordinates scaled to how the video fills the view. prepare starts the image download.
 * The setters record video size, view size, scale mode and container, and once addLogo has set the
 * attached flag each change re-runs refreshLayout, which gets the rectangle from computeLayout and
 * re-adds the view on the main thread. removeLogo clears the flag and takes the view out. The
 * public methods are synchronized on the instance, and the task posted by updateViewSize re-checks
 * attached under the same lock.
 */
package com.tencent.qqlive.multimedia.tvkplayer.plugin.logo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.logo.LogoImageView;

public class DynamicLogoImageMgr implements LogoRenderer {
    private Context context;
    private DynamicLogoInfo.Logo logo;
    /**
     * Zero until the first update call; refreshLayout does nothing while any of these four is zero
     * or less.
     */
    private int viewW, viewH;
    private int videoW, videoH;
    private ViewGroup container;
    /**
     * Used in computeLayout as the divisor of the video's shorter side.
     */
    private int logoIndex;
    /**
     * computeLayout compares this only against 2 and 6; any other value takes the default branch.
     */
    private int scaleMode = 0;
    private LogoImageView logoView;
    /**
     * True between addLogo and removeLogo; while false, size and mode changes are stored but not
     * laid out.
     */
    private boolean attached = false;

    private static class LogoLayoutInfo {
        private float left = 0;
        private float top = 0;
        private float width = 0;
        private float height = 0;
        private int alpha = 100;
    }

    public DynamicLogoImageMgr(Context context, DynamicLogoInfo.Logo logo, int logoIndex) {
        this.context = context;
        this.logo = logo;
        // The view exists before the bitmap arrives, so it can be laid out empty and filled in
        // later by the download callback.
        logoView = new LogoImageView(context);
        this.logoIndex = logoIndex;
    }

    @Override
    public void prepare() {
        Logger.i("DynamicsLogoMgrV3[DynamicLogoImageView]", "DynamicLogoImageView prepare.");

        LogoLoadTask task = new LogoLoadTask(this.context, new LogoLoadTask.LogoCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                Logger.i("DynamicsLogoMgrV3[DynamicLogoImageView]", "dynamic logo download onSuccess.");
                logoView.setBitmap(bitmap);
                logoView.setImageBitmap(bitmap);
            }

            @Override
            public void onError(int errorCode) {
                Logger.i("DynamicsLogoMgrV3[DynamicLogoImageView]", "dynamic logo download onFailure.");
            }
        });
        // The id goes in as a string because the task takes string arguments only.
        // This logo has no standby url.
        task.execute(logo.getUrl(), null, String.valueOf(logo.getId()));
    }

    private boolean refreshLayout() {
        boolean refreshResult = false;
        final ViewGroup vg = container;

        Logger.i("DynamicsLogoMgrV3[DynamicLogoImageView]", "flush, vg:" + vg + ", mVideoW:" + videoW + ", mVideoH:" + videoH + ", mViewH:" + viewH + ", mViewW:" + viewW);

        // A missing container or size returns false and leaves the view untouched; the next change
        // made while attached tries again.
        if (vg == null || videoW <= 0 || videoH <= 0 || viewH <= 0 || viewW <= 0) {
            refreshResult = false;
        } else {
            refreshResult = true;

            LogoLayoutInfo logoLayoutInfo = computeLayout(logo, logoIndex);
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)logoLayoutInfo.width, (int)logoLayoutInfo.height);
            // With top-right gravity, the computed left value goes in as the right margin, so it
            // is measured from the container's right edge.
            params.setMargins(0, (int)logoLayoutInfo.top, (int)logoLayoutInfo.left, 0);
            params.gravity = Gravity.TOP | Gravity.RIGHT;

            Logger.i("DynamicsLogoMgrV3[DynamicLogoImageView]", "logoW=" + logoLayoutInfo.width + "::logoH" + logoLayoutInfo.height + "x=" + logoLayoutInfo.left + "y=" + logoLayoutInfo.top);
            // Views are changed on the main thread: called there, the view moves now; otherwise
            // the same steps are posted.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                // A view can have only one parent, so it is taken out of whichever container holds
                // it before being added with the new params; this also moves it when the container
                // has changed.
                if (logoView.getParent() != null) {
                    ((ViewGroup) logoView.getParent()).removeView(logoView);
                    vg.addView(logoView, params);
                } else {
                    vg.removeView(logoView);
                    vg.addView(logoView, params);
                }
            } else {
                MessageUtils.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (logoView.getParent() != null) {
                            ((ViewGroup) logoView.getParent()).removeView(logoView);
                            vg.addView(logoView, params);
                        } else {
                            vg.removeView(logoView);
                            vg.addView(logoView, params);
                        }
                    }
                });
            }
        }

        return refreshResult;
    }

    @Override
    public synchronized void updateVideoSize(int width, int height) {
        // Only a real change triggers work; repeated calls with the same size are ignored.
        if (videoH != height || videoW != width) {
            videoH = height;
            videoW = width;

            if (attached) {
                Logger.i("DynamicsLogoMgrV3[DynamicLogoImageView]", "updateVideoWH, width:" + width + ", height:" + height);
                refreshLayout();
            }
        }
    }

    @Override
    public synchronized void updateViewSize(int width, int height) {
        if (viewH != height || viewW != width) {
            viewH = height;
            viewW = width;

            if (attached) {
                // The view is taken out at once and laid out again from a posted task; that task
                // re-checks attached under the lock because removeLogo may run before it does.
                removeLogoView();

                MessageUtils.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (DynamicLogoImageMgr.this) {
                            if (attached) {
                                Logger.i("DynamicsLogoMgrV3[DynamicLogoImageView]", "updateViewWH flush");
                                refreshLayout();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public synchronized void updateScaleMode(int scaleMode) {
        if (this.scaleMode != scaleMode) {
            this.scaleMode = scaleMode;

            if (attached) {
                Logger.i("DynamicsLogoMgrV3[DynamicLogoImageView]", "updatePlayerSurfaceScaleMode flush");
                refreshLayout();
            }
        }
    }

    @Override
    public synchronized void setContainer(ViewGroup container) {
        // While not attached only the reference changes. While attached, removeLogo clears
        // attached and takes the view out of the old container, then addLogo sets attached again
        // and lays it out in the new one; switching to null leaves the renderer detached.
        if (this.container != container) {
            if (!attached) {
                this.container = container;
            } else {
                if (this.container != null) {
                    removeLogo();
                }

                this.container = container;

                if (this.container != null) {
                    addLogo();
                }
            }
        }
    }

    /**
     * Maps the logo's x, y, width and height onto view coordinates. logoScale is the video's
     * shorter side divided by index, and scaleW and scaleH are view over video on each axis. When
     * the view is relatively wider, the default mode scales by height and centers horizontally:
     * video 1280x720 in a view 1920x720 gives scaleW 1.5, scaleH 1.0 and logoX = 320 + x *
     * logoScale.
     */
    private LogoLayoutInfo computeLayout(DynamicLogoInfo.Logo l, int index) {
        LogoLayoutInfo info = new LogoLayoutInfo();

        float logoScale = 1.0f;
        float scaleW = 1.0f;
        float scaleH = 1.0f;

        float logoX = 0;
        float logoY = 0;
        float logoW = 0;
        float logoH = 0;

        int alpha = 0;

        // With no video size or no logo, every value stays 0, giving an empty rectangle.
        if (videoH > 0 && videoW > 0 && l != null) {
            scaleW = (float) viewW / videoW;
            scaleH = (float) viewH / videoH;

            if (videoH > videoW) {
                logoScale = (float) videoW / index;
            } else {
                logoScale = (float) videoH / index;
            }

            // The 0.001 margin sends equal aspect ratios, give or take float error, to the else
            // branch.
            float diff = scaleW - scaleH;
            // The view is relatively wider than the video, so the height decides the scale
            if (diff > 0.001) {
                alpha = l.getAlpha();

                if (scaleMode == 6) {
                    float videoRatio = (float) videoW / videoH;
                    // This reduces to videoH / videoW, so mode 6 shrinks the height-scaled logo by
                    // the video's aspect ratio.
                    float viewRatio = (float)viewH / (videoRatio * viewH);

                    logoW = l.getWidth() * scaleH * logoScale * viewRatio;
                    logoH = l.getHeight() * scaleH * logoScale * viewRatio;
                    logoX = (viewW - videoW * scaleH * viewRatio) / 2.0f + l.getX() * scaleH * logoScale * viewRatio;
                    logoY = logoScale * (scaleH * l.getY()) * viewRatio;
                } else if (scaleMode == 2) {
                    // Mode 2 scales by width and adds no centering offset on either axis.
                    logoW = l.getWidth() * scaleW * logoScale;
                    logoH = l.getHeight() * scaleW * logoScale;
                    logoX = l.getX() * scaleW * logoScale;
                    logoY = logoScale * (scaleW * l.getY());
                } else {
                    logoW = l.getWidth() * scaleH * logoScale;
                    logoH = l.getHeight() * scaleH * logoScale;
                    logoX = (viewW - videoW * scaleH) / 2.0f + l.getX() * scaleH * logoScale;
                    logoY = logoScale * (l.getY() * scaleH);
                }
            } else {
                // View relatively taller or equal: scale by width and center vertically. Video
                // 1280x720 in a view 960x720 gives scaleW 0.75, so logoY = 0.75 * y * logoScale +
                // (720 - 540) / 2, an offset of 90.
                logoW = l.getWidth() * scaleW * logoScale;
                logoH = l.getHeight() * scaleW * logoScale;
                alpha = l.getAlpha();
                logoX = l.getX() * scaleW * logoScale;
                logoY = logoScale * (scaleW * l.getY()) + (viewH - videoH * scaleW) / 2.0f;
            }
        }

        info.width = logoW;
        info.height = logoH;
        info.top = logoY;
        info.left = logoX;
        info.alpha = alpha;

        return info;
    }


    @Override
    public synchronized void addLogo() {
        // A second addLogo while attached does nothing; the first one also lays out the view if
        // all sizes are known.
        if (attached == false) {
            attached = true;
            Logger.i("DynamicsLogoMgrV3[DynamicLogoImageView]", "addLogo flush");
            refreshLayout();
        }
    }

    /**
     * Leaves attached as it is; updateViewSize uses this to take the view out while staying
     * attached.
     */
    private void removeLogoView() {
        final ViewGroup vg = container;
        if (vg != null) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                vg.removeView(logoView);
            } else {
                MessageUtils.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        vg.removeView(logoView);
                    }
                });
            }
        }
    }

    @Override
    public synchronized void removeLogo() {
        if (attached) {
            attached = false;
            Logger.i("DynamicsLogoMgrV3[DynamicLogoImageView]", "removeLogo flush");
            removeLogoView();
        }
    }
}
