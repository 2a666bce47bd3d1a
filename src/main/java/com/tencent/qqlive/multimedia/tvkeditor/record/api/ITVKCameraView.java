package com.tencent.qqlive.multimedia.tvkeditor.record.api;

import android.graphics.SurfaceTexture;

/**
 * The app's view the camera preview is drawn on: its SurfaceTexture is the effects engine's output,
 * and it tells its callbacks when that surface comes and goes.
 */
public interface ITVKCameraView {

    interface ITVKCameraViewCallBack {
        void onSurfaceCreated(SurfaceTexture surface, int width, int height);

        void onSurfaceChanged(SurfaceTexture surface, int width, int height);

        void onSurfaceDestroy(SurfaceTexture surface);
    }

    /**
     * More than one callback can be added; each one hears the surface events.
     */
    void addViewCallBack(ITVKCameraViewCallBack callback);

    void removeViewCallBack(ITVKCameraViewCallBack callback);

    /**
     * Tells whether the surface exists, between onSurfaceCreated and onSurfaceDestroy.
     */
    boolean isSurfaceReady();

    SurfaceTexture getSurfaceTexture();

    /** The size of the picture shown. */
    void setFixSize(int width, int height);

    /** A widget's picture ratio (e.g. 16:9); 0, 0 for the camera's own. */
    void setRatio(int ratioWidth, int ratioHeight);
}
