package com.tencent.qqlive.multimedia.tvkplayer.vr.config;

/**
 * Gives the renderer the current VR settings each time it draws.
 */
public interface VrConfigProvider {
    /**
     * Called each time the renderer draws, so a change shows on the next frame.
     */
    VrConfig getConfig();
}
