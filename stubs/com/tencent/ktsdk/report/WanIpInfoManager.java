/*
 * Stand-in for the TV app shell's WAN IP keeper. The SDK hands it each video-info answer (the WAN
 * IP comes with it); what the shell does with it is the shell's, and this stand-in does nothing.
 */
package com.tencent.ktsdk.report;

import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;

public class WanIpInfoManager {
    public static void videoCallbackInfo(TVKNetVideoInfo netVideoInfo, String cid, String vid) {
    }
}
