/*
 * Stand-in for the Monet engine's key frame (native data): a parameter value going from the start
 * value to the end value between two times.
 */
package com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative;

public class TVKMonetKeyFrame {
    public long mStartTimeUs;
    public long mEndTimeUs;
    public float mStartValue;
    public float mEndValue;
}
