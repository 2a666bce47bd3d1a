/*
 * Stand-in for the local media proxy's task description (plain data): the sources it joins and
 * the kind of task (0 joins a video with an audio track).
 */
package com.tencent.qqlive.multimedia.tvkplayer.proxy.proxynative;

public class TVKProxyTaskParams {
    public TVKProxyMediaInfo[] mMediaInfos;
    public int mProxyTaskType;
}
