/*
 * Wraps a TVK video view for the KTTV interface and bridges its surface callbacks. Each KTTV
 * callback is paired in callbackMap with one TVK adapter that forwards the three surface events.
 * The same adapter is reused when the callback is added again, and it can be found to unregister
 * it.
 */
package com.tencent.ktsdk.mediaplayer;

import android.view.View;

import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IVideoViewBase;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKVideoViewBase;

import java.util.HashMap;
import java.util.Map;

public class VideoViewBaseWrapper implements KTTV_IVideoViewBase {

    /**
     * Public so ProxyFactoryWrapper can pass the inner view to the TVK factory when creating a
     * media player.
     */
    public ITVKVideoViewBase view = null;
    Map<Object, Object> callbackMap = new HashMap<>();

    public VideoViewBaseWrapper(ITVKVideoViewBase videoViewBase){
        this.view = videoViewBase;
    }

    public void addViewCallBack(final KTTV_IVideoViewBase.IVideoViewCallBack callback) {
        // A callback already in the map re-registers its existing adapter instead of creating a
        // second one.
        if(callbackMap.containsKey(callback)) {
            view.addViewCallBack((ITVKVideoViewBase.IVideoViewCallBack) callbackMap.get(callback));
        } else {
            ITVKVideoViewBase.IVideoViewCallBack callBack = new ITVKVideoViewBase.IVideoViewCallBack() {
                @Override
                public void onSurfaceDestroy(Object o) {
                    callback.onSurfaceDestroy(o);
                }

                @Override
                public void onSurfaceCreated(Object o) {
                    callback.onSurfaceCreated(o);
                }

                @Override
                public void onSurfaceChanged(Object o) {
                    callback.onSurfaceChanged(o);
                }
            };

            callbackMap.put(callback, callBack);
            view.addViewCallBack(callBack);
        }
    }

    public void removeViewCallBack(final KTTV_IVideoViewBase.IVideoViewCallBack callback) {
        // Removing a callback that was never added does nothing; after removal, a later add builds
        // a fresh adapter.
        if(callbackMap.containsKey(callback)) {
            view.removeViewCallBack((ITVKVideoViewBase.IVideoViewCallBack) callbackMap.get(callback));
            callbackMap.remove(callback);
        }
    }

    @Override
    public View translateView() {
        // Returns null for a null view; otherwise the TVK view is cast to android.view.View, which
        // throws ClassCastException if the implementation is not a View.
        return view != null ? (View)view : null;
    }

}
