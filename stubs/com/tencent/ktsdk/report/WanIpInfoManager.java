/*
 * Stand-in for the TV app shell's WAN IP keeper: it keeps the WAN IP the last video-info answer
 * gave, with the video it came with.
 */
package com.tencent.ktsdk.report;

import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;

public class WanIpInfoManager {
    private static String wanIp = "";
    private static String lastVid = "";

    public static synchronized void videoCallbackInfo(TVKNetVideoInfo netVideoInfo, String cid, String vid) {
        if (netVideoInfo != null && netVideoInfo.getWanIP() != null) {
            wanIp = netVideoInfo.getWanIP();
        }
        lastVid = vid;
    }
}
