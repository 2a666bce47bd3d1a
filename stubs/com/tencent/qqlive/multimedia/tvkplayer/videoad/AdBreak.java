/*
 * Stand-in for the ad SDK's mid-roll break as the player keeps it (plain data): the player copies
 * each break the ad manager announces into one. The stand-in ad service announces none.
 */
package com.tencent.qqlive.multimedia.tvkplayer.videoad;

public class AdBreak {
    public String adId;
    /** Where the break falls in the video, in ms. */
    public long breakTime;
    public int adType;
    /** 1: the mid-roll plays on the engine player, 2: on the system player. */
    public int playerType;
    public long adDuration;
    /** Boolean true: make the mid-roll without loading its ad. */
    public Object extraData;
}
