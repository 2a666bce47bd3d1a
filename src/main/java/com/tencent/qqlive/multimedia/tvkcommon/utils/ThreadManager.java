package com.tencent.qqlive.multimedia.tvkcommon.utils;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Hands out the handler threads the SDK's parts work on and takes them back: a thread is started
 * when obtained and its looper ends when it is recycled.
 */
public class ThreadManager {
    /**
     * There is one shared instance, and it keeps no state.
     */
    private static final ThreadManager INSTANCE = new ThreadManager();

    public static ThreadManager getInstance() {
        return INSTANCE;
    }

    /** A started handler thread with this name; its looper is ready. */
    public HandlerThread obtainHandlerThread(String name) {
        // Every call makes a new thread, even for a name already in use, so each obtained thread
        // must be recycled.
        HandlerThread thread = new HandlerThread(name);
        // The thread is started before it is returned, so getLooper() waits at most until the
        // thread has made its looper.
        thread.start();
        return thread;
    }

    public HandlerThread obtain(String name) {
        return obtainHandlerThread(name);
    }

    public HandlerThread getHandlerThread(String name) {
        return obtainHandlerThread(name);
    }

    public HandlerThread createHandlerThread(String name) {
        return obtainHandlerThread(name);
    }

    public HandlerThread startHandlerThread(String name) {
        return obtainHandlerThread(name);
    }

    public HandlerThread obtainEventHandlerThread(String name) {
        return obtainHandlerThread(name);
    }

    /** Drops what the handler still has queued and ends the thread's looper. */
    public void recycle(HandlerThread thread, Handler handler) {
        if (handler != null) {
            // This runs before quit so that nothing still queued for this handler runs. A task
            // that is already running still finishes.
            handler.removeCallbacksAndMessages(null);
        }
        if (thread != null) {
            // quit, not quitSafely, drops every pending message, even ones already due. Either
            // argument may be null.
            thread.quit();
        }
    }

    public void releaseHandlerThread(HandlerThread thread, Handler handler) {
        recycle(thread, handler);
    }

    public void quitHandlerThread(HandlerThread thread, Handler handler) {
        recycle(thread, handler);
    }

    public void recycleHandlerThread(HandlerThread thread, Handler handler) {
        recycle(thread, handler);
    }
}
