package com.tencent.qqlive.multimedia.tvkcommon.api;

import android.content.Context;

import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKVideoViewBase;

/**
 * Creates the SDK's players and video views for the host.
 */
public interface ITVKProxyFactory {
    /**
     * Takes the view the player is to use, such as one from createVideoView.
     */
    ITVKMediaPlayer createMediaPlayer(Context context, ITVKVideoViewBase videoView);

    ITVKVideoViewBase createVideoView(Context context);
}
