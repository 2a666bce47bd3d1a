package com.tencent.qqlive.multimedia.tvkplayer.player.system;

import android.media.MediaPlayer;

/**
 * The platform player the system player drives: its own subclass, so that SystemMediaPlayer can
 * wrap its event handler (hookMediaPlayer) where the config asks for it.
 */
public class HookMediaPlayer extends MediaPlayer {
}
