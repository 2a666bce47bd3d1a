package com.tencent.qqlive.multimedia.tvkplayer.report;

import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;

/** A buffering report: it asks the player for the download speed when it reports. */
public abstract class BasicReport implements PlayerPlugin {
    /**
     * null until setSpeedCallback is called; a later call replaces it.
     */
    protected SpeedCallback speedCallback;

    /** Gives the player's current download speed. */
    public interface SpeedCallback {
        int getSpeed();
    }

    public void setSpeedCallback(SpeedCallback callback) {
        this.speedCallback = callback;
    }
}
