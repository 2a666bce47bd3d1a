package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.content.Context;

import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative.TVKPlayerNativeWrapper;

/** Which format and player the player tries first. */
public class TVKPlayerStrategy {

    /**
     * The delivery format (dltype) the first video-info request of a video asks for: 0, none, so
     * the video-info service answers with the format it prefers.
     */
    public static int getFirstTryFormatForVOD(Context context, TVKPlayerVideoInfo videoInfo, String definition) {
        return 0;
    }

    /** The self-developed player (and the editor on its engine) needs the player core's library. */
    public static boolean isSelfPlayerAvailable(Context context) {
        return TVKPlayerNativeWrapper.isPlayerAvailable();
    }
}
