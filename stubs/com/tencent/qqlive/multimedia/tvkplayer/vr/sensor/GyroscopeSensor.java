/*
 * Stand-in for the VR library's gyroscope sensor, which queues head-rotation updates for the GL
 * thread. The TV devices here have no gyroscope: start() answers false and nothing is queued.
 */
package com.tencent.qqlive.multimedia.tvkplayer.vr.sensor;

import android.content.Context;

public class GyroscopeSensor {
    public GyroscopeSensor(Context context, GyroscopeListener listener) {
    }

    public void setUpdateInterval(int intervalMs) {
    }

    public boolean start() {
        return false;
    }

    public void stop() {
    }
}
