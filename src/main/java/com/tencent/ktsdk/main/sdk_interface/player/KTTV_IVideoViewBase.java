package com.tencent.ktsdk.main.sdk_interface.player;

import android.view.View;

/**
 * The video view as the TV app sees it: a View to put in its layout, and its surface callbacks.
 */
public interface KTTV_IVideoViewBase {

    interface IVideoViewCallBack {
        void onSurfaceCreated(Object surface);

        void onSurfaceChanged(Object surface);

        void onSurfaceDestroy(Object surface);
    }

    void addViewCallBack(IVideoViewCallBack callback);

    void removeViewCallBack(IVideoViewCallBack callback);

    View translateView();
}
