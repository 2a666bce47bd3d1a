/*
 * Stand-in for the local media proxy's description of one source of a task (plain data): its URL
 * and kind (0 video, 1 audio).
 */
package com.tencent.qqlive.multimedia.tvkplayer.proxy.proxynative;

public class TVKProxyMediaInfo {
    public String mUrl;
    public int mMediaType;
}
