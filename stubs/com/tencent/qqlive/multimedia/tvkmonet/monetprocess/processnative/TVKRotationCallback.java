/*
 * Stand-in for the Monet engine's rotation callback: what TVKAccelerometer tells of the device's
 * rotation.
 */
package com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative;

public interface TVKRotationCallback {
    void notifyRotationChanged(int angle);
}
