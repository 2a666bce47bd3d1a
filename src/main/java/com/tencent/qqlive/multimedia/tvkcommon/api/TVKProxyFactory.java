/*
 * Builds the SDK's players and video views: each call returns a new MediaPlayerManager or
 * TVKPlayerVideoView, and TVKSDKMgr creates this factory once, in initSdkWithGuid, then hands it
 * out through getProxyFactory.
 */
package com.tencent.qqlive.multimedia.tvkcommon.api;

import android.content.Context;

import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKVideoViewBase;
import com.tencent.qqlive.multimedia.tvkplayer.logic.MediaPlayerManager;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;

/**
 * The factory TVKSDKMgr hands out once the SDK is initialised.
 */
public class TVKProxyFactory implements ITVKProxyFactory {

    @Override
    public ITVKMediaPlayer createMediaPlayer(Context context, ITVKVideoViewBase videoView) {
        // The caller's view goes to the new player unchecked, null included; nothing is reused
        // between calls.
        return new MediaPlayerManager(context, videoView);
    }

    @Override
    public ITVKVideoViewBase createVideoView(Context context) {
        return new TVKPlayerVideoView(context);
    }
}
