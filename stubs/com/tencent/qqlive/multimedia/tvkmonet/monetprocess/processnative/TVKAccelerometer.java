/*
 * Stand-in for the Monet engine's accelerometer helper, which tells the camera session the
 * device's rotation. The devices here are not turned, so it never calls back.
 */
package com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative;

import android.content.Context;

public class TVKAccelerometer {
    public TVKAccelerometer(Context context, TVKRotationCallback callback) {
    }

    public void start() {
    }

    public void stop() {
    }
}
