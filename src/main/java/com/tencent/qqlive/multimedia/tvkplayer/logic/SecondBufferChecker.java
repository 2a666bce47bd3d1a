package com.tencent.qqlive.multimedia.tvkplayer.logic;

import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;

import java.util.Map;

/**
 * Times each second buffering (player events 111 to 112) against the check time event 111
 * carries ("checktime", ms), and tells the listener how far it got, in percent.
 */
public class SecondBufferChecker implements PlayerPlugin {

    /** What the buffering detector (PreloadPlugin) tells, and asks of, the player. */
    public interface PreloadCallback {
        /**
         * From PreloadPlugin, times are System.currentTimeMillis values and the position comes
         * from getPlayPosition.
         */
        void onSecondBufferStart(long bufferStartTime, long position);

        void onSecondBufferStop(long bufferStartTime);

        void onSeekBufferStart(long startTime);

        void onSeekBufferStop(long length);

        long getPlayPosition();

        long getPlayDuration();
    }

    private SecondBufferTimer.NetworkCheckCallback listener;
    private SecondBufferTimer timer;

    public synchronized void setCallback(SecondBufferTimer.NetworkCheckCallback listener) {
        this.listener = listener;
    }

    public void setListener(SecondBufferTimer.NetworkCheckCallback listener) {
        setCallback(listener);
    }

    @Override
    public synchronized void onEvent(int what, int arg1, int arg2, String extra, Object object) {
        // Event 111 is ignored, and any running count continues, unless a listener is set and the
        // payload is a Map.
        if (what == 111 && object instanceof Map && listener != null) {
            Object checkTime = ((Map<?, ?>) object).get("checktime");
            // Any earlier count stops first, so at most one runs. A missing, non-Long or
            // non-positive check time leaves none running.
            stopTimer();
            if (checkTime instanceof Long && (Long) checkTime > 0) {
                timer = new SecondBufferTimer((Long) checkTime, listener);
                timer.start();
            }
        } else if (what == 112 || what == 107 || what == 108 || what == 113) {
            stopTimer();
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }

    @Override
    public synchronized void release() {
        // After release, event 111 starts nothing because the listener is null.
        stopTimer();
        listener = null;
    }
}
