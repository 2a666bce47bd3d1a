/*
 * Stand-in for the ad SDK's mid-roll break as the ad manager announces it (plain data). The
 * stand-in ad service announces none.
 */
package com.tencent.qqlive.multimedia.tvkplayer.newvideoad.data;

public class MidAdBreak {
    public String adId;
    /** Where the break falls in the video, in ms. */
    public long breakTime;
    public int adType;
    /** 1: the mid-roll plays on the engine player, 2: on the system player. */
    public int playerType;
    public long adDuration;
}
