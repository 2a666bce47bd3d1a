package com.tencent.qqlive.multimedia.tvkplayer.logic;

/** Counts one buffering up to its check time: every tenth of it tells the percent reached. */
public class SecondBufferTimer {

    /** Told how far a buffering has got into its check time. */
    public interface NetworkCheckCallback {
        void onBufferPercent(int percent);
    }

    private final long checkTimeMs;
    private final NetworkCheckCallback callback;
    private PeriodicTimer timer;
    private int percent = 0;

    public SecondBufferTimer(long checkTimeMs, NetworkCheckCallback callback) {
        this.checkTimeMs = checkTimeMs;
        this.callback = callback;
    }

    public synchronized void start() {
        timer = new PeriodicTimer();
        // If the thread cannot start, the buffering runs without any percent reports.
        if (timer.start("TVK_SecondBufferTimer") < 0) {
            timer = null;
            return;
        }
        // Each tick is a tenth of the check time, at least 1 ms. For example, 3000 ms gives a tick
        // every 300 ms, and 5 ms gives one every 1 ms.
        long step = Math.max(1, checkTimeMs / 10);
        timer.schedule(step, step, new Runnable() {
            @Override
            public void run() {
                tick();
            }
        });
    }

    private synchronized void tick() {
        // A tick that runs after stop finds no timer and reports nothing.
        if (timer == null) {
            return;
        }
        // Reports go 10, 20 and so on up to 100. The tenth tick reports 100 and stops the timer.
        percent = Math.min(100, percent + 10);
        callback.onBufferPercent(percent);
        if (percent >= 100) {
            stop();
        }
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.release();
            timer = null;
        }
    }
}
