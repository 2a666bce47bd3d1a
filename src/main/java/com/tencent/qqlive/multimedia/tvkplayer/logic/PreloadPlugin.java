/*
 * Tracks lifecycle events in flags and turns each buffering start/end pair into one callback pair.
 * bufferStartTime doubles as the in-buffering flag; all methods are synchronized, so events,
 * setCallback and release run one at a time.
 */
package com.tencent.qqlive.multimedia.tvkplayer.logic;

import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;

/**
 * Tells the buffering of a play apart (player events 5310/5311): after a seek (109) it is seek
 * buffering; once the video has started (103) any other is a second buffering, a stall.
 */
public class PreloadPlugin implements PlayerPlugin {
    private SecondBufferChecker.PreloadCallback callback;
    private boolean started = false;
    private boolean seeking = false;
    private boolean seekBuffering = false;
    /**
     * -1 means no buffering is being timed; otherwise the start time in ms.
     */
    private long bufferStartTime = -1;

    public synchronized void setCallback(SecondBufferChecker.PreloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public synchronized void onEvent(int what, int arg1, int arg2, String extra, Object object) {
        switch (what) {
            case 103:
                started = true;
                break;
            case 109:
                seeking = true;
                break;
            case 110:
                if (bufferStartTime < 0) {
                    seeking = false;
                }
                break;
            case 5310:
                // A second 5310 while one is timed is ignored, as is buffering before start
                // without a seek.
                if (bufferStartTime < 0 && callback != null && (seeking || started)) {
                    bufferStartTime = System.currentTimeMillis();
                    // The kind is fixed at start; a seek during a stall does not change it.
                    seekBuffering = seeking;
                    if (seekBuffering) {
                        callback.onSeekBufferStart(bufferStartTime);
                    } else {
                        callback.onSecondBufferStart(bufferStartTime, callback.getPlayPosition());
                    }
                }
                break;
            case 5311:
                if (bufferStartTime >= 0 && callback != null) {
                    if (seekBuffering) {
                        // Seek stop reports the length: start 1000, now 1800 gives 800.
                        callback.onSeekBufferStop(System.currentTimeMillis() - bufferStartTime);
                    } else {
                        callback.onSecondBufferStop(bufferStartTime);
                    }
                }
                // Cleared even with no callback, so no stale start survives release.
                bufferStartTime = -1;
                seeking = false;
                break;
            case 107:
            case 108:
            case 113:
                // These three events end any timing without a stop callback.
                started = false;
                seeking = false;
                bufferStartTime = -1;
                break;
            default:
                break;
        }
    }

    @Override
    public synchronized void release() {
        // State keeps updating, but nothing is reported until setCallback again.
        callback = null;
    }
}
