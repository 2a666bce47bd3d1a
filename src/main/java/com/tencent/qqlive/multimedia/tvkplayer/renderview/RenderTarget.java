package com.tencent.qqlive.multimedia.tvkplayer.renderview;

/**
 * A view the video is drawn on, sized by the video and the scale mode.
 */
public interface RenderTarget {

    interface RenderTargetCallback {
        /**
         * The surface may be a SurfaceTexture, which TVKPlayerVideoView wraps in a Surface.
         */
        void onSurfaceCreated(Object surface, int width, int height);

        void onSurfaceChanged(Object surface, int width, int height);

        /** Answers whether the view may release the surface itself. */
        boolean onSurfaceDestroyed(Object surface);
    }

    void setXYaxis(int type);

    void setScaleParam(float scale);

    void setVideoSize(int videoWidth, int videoHeight);

    void setRatio(int width, int height);

    /**
     * Answers whether the rotation was applied; TVKPlayerVideoView.setDegree returns this answer
     * to its caller.
     */
    boolean applyRotation(int rotation);

    void setViewCallBack(RenderTargetCallback callBack);

    /**
     * false hides the last frame, as resetView does; readyRender sets it back to true.
     */
    void setOpaqueInfo(boolean isOpaque);
}
