/*
 * Stand-in for the player core's native engine (no library here): whether its library is loaded,
 * which the editor's native wrappers check first. It is.
 */
package com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative;

public class TVKPlayerNativeWrapper {
    private static volatile boolean libraryLoaded = true;

    public static boolean isPlayerAvailable() {
        return libraryLoaded;
    }
}
