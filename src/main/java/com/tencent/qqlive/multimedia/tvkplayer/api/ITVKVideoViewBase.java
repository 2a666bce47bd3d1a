package com.tencent.qqlive.multimedia.tvkplayer.api;

import android.view.ViewGroup;

/**
 * The video view a player draws into. It tells its callbacks when its surface comes and goes.
 */
public interface ITVKVideoViewBase {

    interface IVideoViewCallBack {
        void onSurfaceCreated(Object surface);

        void onSurfaceChanged(Object surface);

        void onSurfaceDestroy(Object surface);
    }

    void addViewCallBack(IVideoViewCallBack callBack);

    void removeViewCallBack(IVideoViewCallBack callBack);

    boolean isSurfaceReady();

    /** A number told apart from every other view this process made, for the logs. */
    int getSerialNO();

    /** The layer between the video and the host's views, where subtitles and logos go. */
    ViewGroup getMidLayout();

    void setMidLayout(ViewGroup layout);

    /** Drops the video surface; with keepSurface the view is re-created for the next player. */
    void resetView(boolean keepSurface);

    int getCurrentRenderType();

    void setPostProcessingModel(int model);

    /**
     * ITVKMediaPlayer.setXYaxis and setVideoScaleParam take the same arguments as these two.
     */
    void setXYaxis(int type);

    void setScaleParam(float scale);
}
