package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.content.Context;

import com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative.TVKPlayerNativeWrapper;

/** Which player the SDK may use. */
public class TVKPlayerStrategy {

    /** The self-developed player (and the editor on its engine) needs the player core's library. */
    public static boolean isSelfPlayerAvailable(Context context) {
        return TVKPlayerNativeWrapper.isPlayerAvailable();
    }
}
