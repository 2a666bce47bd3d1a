/*
 * Stand-in for the player's native engine (libPlayerCore, no library here). Only what the module
 * updater asks of it: the version of the player core, which it reports with each load.
 */
package com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative;

public class TVKPlayerNativeWrapper {
    /** The stand-in engine's version. */
    private static final String PLAYER_CORE_VERSION = "V1.0.0.0";

    public static String getPlayerCoreVersion() {
        return PLAYER_CORE_VERSION;
    }
}
