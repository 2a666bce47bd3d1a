package com.tencent.ktsdk.main.sdk_interface.player;

import android.content.Context;

/**
 * Creates the TV app's players and video views.
 */
public interface KTTV_IProxyFactory {
    KTTV_IMediaPlayer createMediaPlayer(Context context, KTTV_IVideoViewBase view);

    KTTV_IVideoViewBase createVideoView(Context context);
}
