/*
 * Stand-in part shared by the editor's native engines (transcoder, combiner; no library here): a
 * job over a length of media, worked through on the engine's own thread as the engines do, 40 times
 * faster than real time: every 20 ms it gets 800 ms of media further (it can be paused) and tells
 * the percent (event 90);
 * at the end it writes the output from the inputs (their bytes one after another: a copy when
 * there is one input) and tells completed (10002), or the engine's error event if it cannot.
 */
package com.tencent.qqlive.multimedia.tvkeditor.mediaedit;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class NativeMediaJob {
    private static final long TICK_MS = 20;
    private static final long STEP_MS = 800;

    public static final int MSG_PERCENT = 90;
    public static final int MSG_COMPLETED = 10002;

    /** The engine's callback: an event and its first parameter. */
    public interface Events {
        void onEvent(int event, long param1);
    }

    private final ScheduledExecutorService thread;
    private final int failedEvent;
    private ScheduledFuture<?> ticks;
    private volatile long positionMs;
    private volatile boolean paused;
    private boolean running;

    public NativeMediaJob(final String threadName, int failedEvent) {
        this.failedEvent = failedEvent;
        thread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, threadName));
    }

    /** Runs a task on the engine's thread (an event the engine answers later). */
    public void post(Runnable task) {
        thread.execute(task);
    }

    public synchronized void start(final long durationMs, final List<String> inputs, final String output,
                                   final Events events) {
        positionMs = 0;
        running = true;
        ticks = thread.scheduleWithFixedDelay(() -> tick(durationMs, inputs, output, events),
                TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    private synchronized void tick(long durationMs, List<String> inputs, String output, Events events) {
        if (!running || paused) {
            return;
        }
        positionMs = Math.min(durationMs, positionMs + STEP_MS);
        events.onEvent(MSG_PERCENT, durationMs == 0 ? 100 : positionMs * 100 / durationMs);
        if (positionMs < durationMs) {
            return;
        }
        cancel();
        try {
            write(inputs, output);
            events.onEvent(MSG_COMPLETED, 0);
        } catch (IOException e) {
            events.onEvent(failedEvent, 0);
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public long getPosition() {
        return positionMs;
    }

    /** Stops the work; nothing more is told or written. */
    public synchronized void cancel() {
        running = false;
        if (ticks != null) {
            ticks.cancel(false);
        }
    }

    public void release() {
        cancel();
        thread.shutdown();
    }

    private static void write(List<String> inputs, String output) throws IOException {
        try (OutputStream out = new FileOutputStream(output)) {
            for (String input : inputs) {
                Files.copy(Paths.get(input), out);
            }
        }
    }
}
