package com.tencent.qqlive.multimedia.tvkplayer.logic;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** One task run again and again on the timer's own thread, until cancelled. */
public class PeriodicTimer {
    /**
     * This is null before a successful start and after release.
     */
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> task;

    /** Starts the timer's thread under the name: 0, or -1 when it cannot start. */
    public int start(final String name) {
        try {
            // A single daemon thread means runs never overlap and the thread does not keep the
            // process alive.
            executor = new ScheduledThreadPoolExecutor(1, runnable -> {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            });
            return 0;
        } catch (Throwable e) {
            return -1;
        }
    }

    /** Runs the task after delayMs, then every periodMs; a task that throws ends its runs. */
    public synchronized void schedule(long delayMs, long periodMs, Runnable runnable) {
        // Only one task is kept at a time. schedule needs a successful start and must not follow
        // release.
        cancel();
        task = executor.scheduleAtFixedRate(runnable, delayMs, periodMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void cancel() {
        if (task != null) {
            // Passing false lets a run already in progress finish, but no further runs start.
            task.cancel(false);
            task = null;
        }
    }

    public synchronized void release() {
        cancel();
        if (executor != null) {
            // After shutdown the executor takes no new tasks, so a new start is needed first.
            executor.shutdown();
            executor = null;
        }
    }
}
