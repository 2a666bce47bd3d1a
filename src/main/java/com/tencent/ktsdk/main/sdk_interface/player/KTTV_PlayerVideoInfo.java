/*
 * Carries one play request as mutable fields: vid and cid, a play type and a charge flag. It also
 * holds five string maps that always exist and are filled by add calls, and three report and ad
 * maps plus an extra object that stay null until set. ReportParamHelper.isPayVideo reads
 * needCharge, and PlayParamsHelper puts the shell's configured request parameters into the extra
 * request map.
 */
package com.tencent.ktsdk.main.sdk_interface.player;

import java.util.HashMap;
import java.util.Map;

/**
 * What the TV app asks to play, with the parameters for the video-info request, the ads, the
 * reports and the download proxy, and the app's own other parameters.
 */
public class KTTV_PlayerVideoInfo {
    /**
     * Both start as empty strings, not null, so a request built without setVid still has a
     * non-null vid.
     */
    private String vid = "";
    private String cid = "";
    /**
     * Defaults to 2, which getPlayType's rule counts as on demand; only 1 means live.
     */
    private int playType = 2;
    private boolean needCharge = false;
    /**
     * All five maps are final and created here, so their getters never return null. Each add call
     * is a HashMap put, so a repeated key keeps only the last value.
     */
    private final Map<String, String> extraRequestParamsMap = new HashMap<>();
    private final Map<String, String> adRequestParamMap = new HashMap<>();
    private final Map<String, String> configMap = new HashMap<>();
    private final Map<String, String> proxyExtraMap = new HashMap<>();
    private final Map<String, String> otherParams = new HashMap<>();
    /**
     * These three maps and extraObject have no default, so their getters return null until set.
     * The setters keep the caller's map itself, not a copy.
     */
    private Map<String, String> reportInfoMap;
    private Map<String, String> adReportInfoMap;
    private Map<String, Object> adParamsMap;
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

    /** 1 is live; any other value is on demand. */
    public int getPlayType() {
        return playType;
    }

    public void setPlayType(int playType) {
        this.playType = playType;
    }

    public boolean isNeedCharge() {
        return needCharge;
    }

    public void setNeedCharge(boolean needCharge) {
        this.needCharge = needCharge;
    }

    public void addExtraRequestParamsMap(String key, String value) {
        extraRequestParamsMap.put(key, value);
    }

    /**
     * Returns the map itself, which PlayParamsHelper also fills through addExtraRequestParamsMap.
     */
    public Map<String, String> getExtraRequestParamsMap() {
        return extraRequestParamsMap;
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

    public void addProxyExtraMap(String key, String value) {
        proxyExtraMap.put(key, value);
    }

    public Map<String, String> getProxyExtraMap() {
        return proxyExtraMap;
    }

    public void addOtherParams(String key, String value) {
        otherParams.put(key, value);
    }

    /**
     * otherParams has no getter for the whole map. This lookup returns null for a key that was
     * never added.
     */
    public String getOtherParams(String key) {
        return otherParams.get(key);
    }

    public Map<String, String> getReportInfoMap() {
        return reportInfoMap;
    }

    public void setReportInfoMap(Map<String, String> reportInfoMap) {
        this.reportInfoMap = reportInfoMap;
    }

    public Map<String, String> getAdReportInfoMap() {
        return adReportInfoMap;
    }

    public void setAdReportInfoMap(Map<String, String> adReportInfoMap) {
        this.adReportInfoMap = adReportInfoMap;
    }

    public Map<String, Object> getAdParamsMap() {
        return adParamsMap;
    }

    public void setAdParamsMap(Map<String, Object> adParamsMap) {
        this.adParamsMap = adParamsMap;
    }

    public Object getExtraObject() {
        return extraObject;
    }

    public void setExtraObject(Object extraObject) {
        this.extraObject = extraObject;
    }
}
