/*
 * Creates KTTV player objects by delegating to the TVK proxy factory and wrapping each result.
 * Views and players are linked through VideoViewBaseWrapper: createMediaPlayer unwraps the view
 * that createVideoView produced and passes its inner TVK view to the TVK factory.
 */
package com.tencent.ktsdk.mediaplayer;

import android.content.Context;

import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IMediaPlayer;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IProxyFactory;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IVideoViewBase;
import com.tencent.qqlive.multimedia.tvkcommon.api.ITVKProxyFactory;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKVideoViewBase;

public class ProxyFactoryWrapper implements KTTV_IProxyFactory {

    private ITVKProxyFactory proxyFactory;

    public ProxyFactoryWrapper(ITVKProxyFactory proxyFactory){
        this.proxyFactory = null;
        this.proxyFactory = proxyFactory;
    }

    @Override
    public KTTV_IMediaPlayer createMediaPlayer(Context context, KTTV_IVideoViewBase view) {
        // view must be a VideoViewBaseWrapper, such as one from createVideoView; any other
        // implementation throws ClassCastException, and null throws NullPointerException on the
        // field read.
        VideoViewBaseWrapper wrapper = (VideoViewBaseWrapper) view;
        ITVKMediaPlayer mediaPlayer = proxyFactory.createMediaPlayer(context, wrapper.view);
        return new KTTVMediaPlayerWrapper(mediaPlayer);
    }

    @Override
    public KTTV_IVideoViewBase createVideoView(Context context) {
        ITVKVideoViewBase videoViewBase = proxyFactory.createVideoView(context);
        return new VideoViewBaseWrapper(videoViewBase);
    }
}
