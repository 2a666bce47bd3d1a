package com.tencent.qqlive.multimedia.tvkplayer.plugin.logo;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.SurfaceView;

/**
 * A transparent surface above the video's SurfaceView that logos are drawn onto. It covers the
 * picture's area: with render mode 0 (fit) it takes the video's aspect inside its parent, with
 * the other modes the whole parent.
 */
public class LogoSurfaceView extends SurfaceView {
    private int videoWidth;
    private int videoHeight;
    private int renderMode;

    public LogoSurfaceView(Context context) {
        super(context);
        // A transparent format lets the video show through wherever no logo is drawn.
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        // Places this surface above the video's SurfaceView in the same window.
        setZOrderMediaOverlay(true);
    }

    public void updateVideoLayout(int videoWidth, int videoHeight, int renderMode) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.renderMode = renderMode;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // An unknown video size (0) leaves the parent's size, and it keeps the divisions below off
        // zero.
        if (renderMode == 0 && videoWidth > 0 && videoHeight > 0) {
            // Aspects are compared by cross-multiplying, in integers. For a 1920x1080 video in a
            // 1000x1000 parent, 1920*1000 > 1080*1000, so height becomes 1000*1080/1920 = 562.
            if (videoWidth * height > videoHeight * width) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
