package com.tencent.qqlive.multimedia.tvkplayer.vr.common.task;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Tasks queued from any thread and run, in order, by the thread that calls runAll.
 */
public class RunnableQueue {
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public void add(Runnable task) {
        tasks.add(task);
    }

    public void runAll() {
        Runnable task;
        // A task added while runAll runs, even by a task, runs in this same call. A task that
        // throws ends the loop, and the tasks after it stay queued for the next runAll.
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
