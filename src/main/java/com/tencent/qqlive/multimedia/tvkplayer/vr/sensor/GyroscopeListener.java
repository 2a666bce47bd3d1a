package com.tencent.qqlive.multimedia.tvkplayer.vr.sensor;

/**
 * Where the gyroscope hands its updates, to be run on the GL thread.
 */
public interface GyroscopeListener {
    /**
     * The task must run on the GL thread, not on the thread that queues it.
     */
    void queueEvent(Runnable task);
}
