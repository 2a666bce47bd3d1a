package com.tencent.qqlive.multimedia.tvkcommon.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The SDK's shared background pool, its scheduler, and the helpers that post to a handler or to
 * the main thread.
 */
public class MessageUtils {
    /** The pool for short background jobs (reports, device look-ups, requests). */
    public static final ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * This is the same object as threadPool, so work sent through either name shares one pool.
     */
    public static final ExecutorService executor = threadPool;

    /**
     * At most two scheduled jobs run at once, so a slow one holds back other timers that fall due
     * with it.
     */
    private static final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(2);

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public static ExecutorService getExecutor() {
        return threadPool;
    }

    /** For timed and repeating jobs (timeouts, position and logo timers). */
    public static ScheduledExecutorService getScheduledExecutor() {
        return scheduledExecutor;
    }

    /** Sends what/arg1/arg2/obj to the handler; a null handler drops the message. */
    public static void sendMessage(Handler handler, int what, int arg1, int arg2, Object obj) {
        // A delay of 0 still queues the message; it is never handled inline on the calling thread.
        sendMessageDelayed(handler, what, arg1, arg2, obj, 0);
    }

    public static void sendMessageDelayed(Handler handler, int what, int arg1, int arg2, Object obj, long delayMs) {
        if (handler == null) {
            return;
        }
        // obtainMessage binds the message to this handler and reuses pooled messages.
        Message msg = handler.obtainMessage(what, arg1, arg2, obj);
        handler.sendMessageDelayed(msg, delayMs);
    }

    /** Runs the task now when called on the main thread, else posts it there. */
    public static void runOnUiThread(Runnable task) {
        // A thread with no looper gets null here, which differs from the main looper, so the task
        // is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            postToMainThread(task);
        }
    }

    /** Queues the task on the main thread, even when called there. */
    public static void postToMainThread(Runnable task) {
        // Each call makes a new handler, but all of them feed the one main queue, so tasks keep
        // the order of their posts.
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void post(Runnable task) {
        postToMainThread(task);
    }
}
