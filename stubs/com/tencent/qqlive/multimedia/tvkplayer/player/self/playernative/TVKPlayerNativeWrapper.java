/*
 * Stand-in for the player's native engine (libPlayerCore, no library here). Only what the module
 * updater and the editor ask of it: the version of the player core, which the updater reports
 * with each load, and whether the library is loaded, which the editor's native wrappers check
 * first (it is).
 */
package com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative;

public class TVKPlayerNativeWrapper {
    /** The stand-in engine's version. */
    private static final String PLAYER_CORE_VERSION = "V1.0.0.0";

    private static volatile boolean libraryLoaded = true;

    public static String getPlayerCoreVersion() {
        return PLAYER_CORE_VERSION;
    }

    public static boolean isPlayerAvailable() {
        return libraryLoaded;
    }
}
