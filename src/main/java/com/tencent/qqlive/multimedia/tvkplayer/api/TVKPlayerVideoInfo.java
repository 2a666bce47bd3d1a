package com.tencent.qqlive.multimedia.tvkplayer.api;

import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * What the app asks to play: the video's ids and play type, and the parameters that go with the
 * video-info request, the ad request, the reports and the download proxy.
 */
public class TVKPlayerVideoInfo {
    private String vid = "";
    private String cid = "";
    /**
     * Starts at 2, so a new info counts as on demand until it is set to 1.
     */
    private int playType = 2;
    private boolean needCharge = false;
    /**
     * These maps are final and their getters return the live map, so any change a caller makes to
     * a returned map changes this info.
     */
    private final Map<String, String> extraRequestParamsMap = new HashMap<>();
    private final Map<String, String> adRequestParamMap = new HashMap<>();
    private final Map<String, String> configMap = new HashMap<>();
    private final Map<String, String> proxyExtraMap = new HashMap<>();
    /**
     * The report maps are not final, but only the add methods touch them here; they merge entries
     * into the map and never replace it.
     */
    private Map<String, String> reportInfoMap = new HashMap<>();
    private Map<String, String> adReportInfoMap = new HashMap<>();
    /**
     * Null until setAdParamsMap is called; after that the caller's own map is kept, not a copy.
     */
    private Map<String, Object> adParamsMap;
    private final Map<Integer, Integer> videoEditParametersMap = new HashMap<>();
    private Object extraObject;

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    /** Player parameters (key, value) an app sets for "video_composition" play; filled in place. */
    public Map<Integer, Integer> getVideoEditParametersMap() {
        return videoEditParametersMap;
    }

    /** 1 is live; any other value is on demand. */
    public int getPlayType() {
        return playType;
    }

    public void setPlayType(int playType) {
        this.playType = playType;
    }

    /** The business the app plays the video for, from the config map's "bizid"; 0 without. */
    public int getBizId() {
        // A missing key reaches parseInt as "", with 0 as the fallback.
        return ParseUtils.parseInt(getConfigMapValue("bizid", ""), 0);
    }

    public boolean isNeedCharge() {
        return needCharge;
    }

    public void setNeedCharge(boolean needCharge) {
        this.needCharge = needCharge;
    }

    public void addExtraRequestParamsMap(String key, String value) {
        // A repeated key replaces the old value; this holds for every add method here.
        extraRequestParamsMap.put(key, value);
    }

    public Map<String, String> getExtraRequestParamsMap() {
        return extraRequestParamsMap;
    }

    public String getExtraRequestParamValue(String key, String defaultValue) {
        String value = extraRequestParamsMap.get(key);
        // A key that was stored with a null value also gives the default, because get cannot tell
        // it apart from a missing key.
        return value == null ? defaultValue : value;
    }

    public void addAdRequestParamMap(String key, String value) {
        adRequestParamMap.put(key, value);
    }

    public Map<String, String> getAdRequestParamMap() {
        return adRequestParamMap;
    }

    public void addConfigMap(String key, String value) {
        configMap.put(key, value);
    }

    public Map<String, String> getConfigMap() {
        return configMap;
    }

    public String getConfigMapValue(String key, String defaultValue) {
        String value = configMap.get(key);
        return value == null ? defaultValue : value;
    }

    public void removeConfigMap(String key) {
        configMap.remove(key);
    }

    public void addProxyExtraMap(String key, String value) {
        proxyExtraMap.put(key, value);
    }

    public Map<String, String> getProxyExtraMap() {
        return proxyExtraMap;
    }

    public void removeProxyExtraMap(String key) {
        proxyExtraMap.remove(key);
    }

    /** Adds the entries of the given map; null adds nothing. */
    public void addReportInfoMap(Map<String, String> map) {
        if (map != null) {
            // putAll overwrites keys already present with the new map's values.
            reportInfoMap.putAll(map);
        }
    }

    public Map<String, String> getReportInfoMap() {
        return reportInfoMap;
    }

    public void addAdReportInfoMap(Map<String, String> map) {
        if (map != null) {
            adReportInfoMap.putAll(map);
        }
    }

    public Map<String, String> getAdReportInfoMap() {
        return adReportInfoMap;
    }

    public void setAdParamsMap(Map<String, Object> adParamsMap) {
        this.adParamsMap = adParamsMap;
    }

    public Map<String, Object> getAdParamsMap() {
        return adParamsMap;
    }

    public void setExtraObject(Object extraObject) {
        this.extraObject = extraObject;
    }

    public Object getExtraObject() {
        return extraObject;
    }

    private long videoDuration;
    private String sessionId = "";

    public boolean configMapContainsKey(String key) {
        return configMap.containsKey(key);
    }

    /** Adds the entries of the given map; null adds nothing. */
    public void addAdRequestParamMap(Map<String, String> map) {
        if (map != null) {
            adRequestParamMap.putAll(map);
        }
    }

    /** The video's length in ms as the player found it, for the ads. */
    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }

    /** The video-info answer's session id. */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
