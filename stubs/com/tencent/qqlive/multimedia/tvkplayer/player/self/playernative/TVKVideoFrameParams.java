/*
 * Stand-in for the player core's native engine (no library here): the frame of one video track
 * that the engine hands out with a multi-track frame. Plain data; the stand-in engines hand out none.
 */
package com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative;

public class TVKVideoFrameParams {
}
