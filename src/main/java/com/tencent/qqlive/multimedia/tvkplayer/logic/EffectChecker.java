package com.tencent.qqlive.multimedia.tvkplayer.logic;

import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.capability.CodecCapability;

import java.util.HashMap;
import java.util.Map;

/** Checks of what the device can play a video in, and what a play request hands the download
 * proxy and the video-info service. */
public class EffectChecker {
    private static final String VINFO_KEY = "vinfo_key_";
    private static final String PROXY_KEY = "proxy_key_";

    /**
     * The HEVC level (CodecCapability's scale) the definition needs, when the device's HEVC
     * decoders reach it; 0 when they do not; the default for a definition name it does not know.
     */
    public static int getDefnHevcLevel(String definition, int defaultValue) {
        int needed;
        switch (String.valueOf(definition)) {
            case "msd":
            case "sd":
            case "hd":
                needed = 1;
                break;
            case "shd":
                needed = 2;
                break;
            case "fhd":
                needed = 3;
                break;
            case "uhd":
            case "hdr10":
            case "dolby":
            case "imax":
                needed = 4;
                break;
            default:
                return defaultValue;
        }
        int device = Math.max(CodecCapability.getHwHevcLevel(), CodecCapability.getSoftHevcLevel());
        return device >= needed ? needed : 0;
    }

    /** Config entries named "vinfo_key_X" go to the video-info request as parameter X. */
    public static void applyConfigParams(TVKPlayerVideoInfo videoInfo) {
        for (Map.Entry<String, String> entry : videoInfo.getConfigMap().entrySet()) {
            if (entry.getKey().startsWith(VINFO_KEY)) {
                videoInfo.addExtraRequestParamsMap(entry.getKey().substring(VINFO_KEY.length()), entry.getValue());
            }
        }
    }

    /** Config entries named "proxy_key_X" go to the proxy's task as its setting X. */
    public static void applyProxyExtraParams(TVKPlayerVideoInfo videoInfo) {
        for (Map.Entry<String, String> entry : videoInfo.getConfigMap().entrySet()) {
            if (entry.getKey().startsWith(PROXY_KEY)) {
                videoInfo.addProxyExtraMap(entry.getKey().substring(PROXY_KEY.length()), entry.getValue());
            }
        }
    }

    /** The signed-in user as the proxy takes it (setUserData). */
    public static Map<String, Object> buildUserData(TVKUserInfo userInfo) {
        Map<String, Object> params = new HashMap<>();
        params.put("uin", userInfo.getUin());
        params.put("cookie", userInfo.getLoginCookie());
        params.put("vip", userInfo.isVip());
        return params;
    }
}
