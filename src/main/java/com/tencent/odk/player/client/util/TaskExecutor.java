package com.tencent.odk.player.client.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the stat SDK's background work (config sync) one task at a time off the caller's thread.
 */
public class TaskExecutor {
    /**
     * One thread that is never shut down. Tasks run in submit order, so a slow sync delays the
     * tasks behind it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
