package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKVideoViewBase;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.capability.CodecCapability;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.capability.DefinitionCapability;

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
        // A level of 0 here means the name is unknown, not that the definition needs no HEVC.
        int needed = DefinitionCapability.getDefinitionLevel(definition);
        if (needed == 0) {
            return defaultValue;
        }
        // The better of the hardware and software decoders counts: needed 3 with the device at 5
        // gives 3; with the device at 2 it gives 0.
        int device = Math.max(CodecCapability.getHwHevcLevel(), CodecCapability.getSoftHevcLevel());
        return device >= needed ? needed : 0;
    }

    /** Config entries named "vinfo_key_X" go to the video-info request as parameter X. */
    public static void applyConfigParams(TVKPlayerVideoInfo videoInfo) {
        for (Map.Entry<String, String> entry : videoInfo.getConfigMap().entrySet()) {
            // For example, vinfo_key_abc=1 becomes parameter abc=1. The prefix match is
            // case-sensitive.
            if (entry.getKey().startsWith(VINFO_KEY)) {
                videoInfo.addExtraRequestParamsMap(entry.getKey().substring(VINFO_KEY.length()), entry.getValue());
            }
        }
    }

    /** Config entries named "proxy_key_X" go to the proxy's task as its setting X. */
    public static void applyProxyExtraParams(TVKPlayerVideoInfo videoInfo) {
        if (videoInfo == null) {
            return;
        }
        for (Map.Entry<String, String> entry : videoInfo.getConfigMap().entrySet()) {
            if (entry.getKey().startsWith(PROXY_KEY)) {
                videoInfo.addProxyExtraMap(entry.getKey().substring(PROXY_KEY.length()), entry.getValue());
            }
        }
    }

    /** The signed-in user as the proxy takes it (setUserData). */
    public static Map<String, Object> buildUserData(TVKUserInfo userInfo) {
        Map<String, Object> params = new HashMap<>();
        // Values keep their types, so vip goes in as a Boolean, not a string.
        params.put("uin", userInfo.getUin());
        params.put("cookie", userInfo.getLoginCookie());
        params.put("vip", userInfo.isVip());
        return params;
    }

    /** An open or a loop item needs a context and a video with its vid (a live channel's id). */
    public static boolean isParamValid(Context context, TVKPlayerVideoInfo videoInfo) {
        return context != null && videoInfo != null && !TextUtils.isEmpty(videoInfo.getVid());
    }

    public static boolean isVideoInfoValid(Context context, TVKPlayerVideoInfo videoInfo) {
        return isParamValid(context, videoInfo);
    }

    /**
     * The HEVC level the video-info request asks for ("hevclv"): the definition's, where the
     * device decodes it (the device's own for the default definition); none with H.264 forced.
     */
    public static int checkHevcLevel(TVKPlayerVideoInfo videoInfo, String definition, boolean forceH264) {
        int device = Math.max(CodecCapability.getHwHevcLevel(), CodecCapability.getSoftHevcLevel());
        // An unknown definition asks for the device's own level; forced H.264 asks for 0.
        int level = forceH264 ? 0 : getDefnHevcLevel(definition, device);
        if (level > 0) {
            videoInfo.addExtraRequestParamsMap("hevclv", String.valueOf(level));
        } else {
            // The parameter map is reused across requests, so removing on 0 keeps an earlier level
            // out of this one.
            videoInfo.getExtraRequestParamsMap().remove("hevclv");
        }
        return level;
    }

    public static int computeHevcLevel(TVKPlayerVideoInfo videoInfo, String definition, boolean forceH264) {
        return checkHevcLevel(videoInfo, definition, forceH264);
    }

    public static int getHevcLevel(TVKPlayerVideoInfo videoInfo, String definition, boolean forceH264) {
        return checkHevcLevel(videoInfo, definition, forceH264);
    }

    /**
     * The audio track the video-info request asks for ("track") and the position, in seconds, it
     * starts at ("atime"); no track asks for the video's own audio.
     */
    public static void applyAudioTrack(TVKPlayerVideoInfo videoInfo, String track, long startPosition) {
        // A null or empty track removes the parameter, so the video's own audio is requested.
        if (TextUtils.isEmpty(track)) {
            videoInfo.getExtraRequestParamsMap().remove("track");
            return;
        }
        videoInfo.addExtraRequestParamsMap("track", track);
        // atime is whole seconds, truncated: 90500 ms gives 90.
        videoInfo.addExtraRequestParamsMap("atime", String.valueOf(startPosition / 1000));
    }

    public static void applyTrackParams(TVKPlayerVideoInfo videoInfo, String track, long startPosition) {
        applyAudioTrack(videoInfo, track, startPosition);
    }

    public static void applyStartPosition(TVKPlayerVideoInfo videoInfo, String track, long startPosition) {
        applyAudioTrack(videoInfo, track, startPosition);
    }

    public static void checkVideoInfo(TVKPlayerVideoInfo videoInfo, String track, long startPosition) {
        applyAudioTrack(videoInfo, track, startPosition);
    }

    /**
     * Whether the video-info request asks for the HDR10 enhancement ("hdr10enhance" 1): the
     * effects process is on, there is a view to show it on, and H.264 is not forced.
     */
    public static void applyEffect(Context context, TVKPlayerVideoInfo videoInfo, ITVKVideoViewBase view,
                                   boolean forceH264) {
        boolean enhance = TVKMediaPlayerConfig.PlayerConfig.enable_monet_process.getValue() && view != null && !forceH264;
        // Always written, 0 or 1, so turning the effect off overwrites an earlier 1.
        videoInfo.addExtraRequestParamsMap("hdr10enhance", enhance ? "1" : "0");
    }

    public static void applyVodParams(Context context, TVKPlayerVideoInfo videoInfo, ITVKVideoViewBase view,
                                      boolean forceH264) {
        applyEffect(context, videoInfo, view, forceH264);
    }

    /** The video's definition is HDR10 shown with the tone-map enhancement (effect type 4). */
    public static boolean hasEffect(TVKVideoInfo videoInfo) {
        // A definition whose video codec is 3 never counts, whatever its other flags.
        return videoInfo != null && videoInfo.getCurDefinition() != null
                && "hdr10".equals(videoInfo.getCurDefinition().getDefn())
                && videoInfo.getCurDefinition().getVideoCodec() != 3
                && videoInfo.getCurDefinition().getHdr10EnHance() == 1;
    }

    /** A report's fields from the download proxy's task: the CDN URL it fetches from. */
    public static void addDownloadReportInfo(ITVKPlayManager manager, int playId, Map<String, Object> map) {
        // Nothing is added without a manager and a map, or for a play id of 0 or below.
        if (manager == null || playId <= 0 || map == null) {
            return;
        }
        String cdnUrl = manager.getCurrentPlayCDNURL(playId);
        // A null URL leaves any cdnurl already in the map as it is.
        if (cdnUrl != null) {
            map.put("cdnurl", cdnUrl);
        }
    }

    public static void check(ITVKPlayManager manager, int playId, Map<String, Object> map) {
        addDownloadReportInfo(manager, playId, map);
    }
}
