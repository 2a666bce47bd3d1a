package com.tencent.qqlive.multimedia.tvkcommon.baseinfo;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.qqlive.multimedia.TVKSDKMgr;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;

import org.json.JSONObject;

import java.util.Map;

/**
 * Process-wide parameters the host hands the SDK at init: its context, app key, guid, the host
 * config (a JSON object of the hosts this licence may reach) and network settings.
 */
public class TVKCommParams {
    /**
     * TVKSDKMgr stores getApplicationContext() here, so this static field holds no Activity.
     */
    private static Context applicationContext;
    /**
     * Text params start as "" and their setters turn null into "", so these getters never return
     * null.
     */
    private static String appKey = "";
    private static String qq = "";
    private static String staGuid = "";
    private static String qua = "";
    private static String subModel = "";
    private static int ottFlag = 0;
    /**
     * Stays null, with port 0, until setProxy runs; setProxy stores both as given, null and 0
     * included.
     */
    private static String proxyIp = null;
    private static int proxyPort = 0;
    /**
     * Replaced whole by setHostConfig and never edited in place; it starts empty, so every lookup
     * answers "" before a config is set.
     */
    private static JSONObject hostConfig = new JSONObject();
    /**
     * Volatile, so a provider set on one thread is seen on any other without locking.
     */
    private static volatile TVKSDKMgr.IServiceProvider services;

    /** The description of the user's unicom/operator package, when the player has one. */
    public static String upcDesc = "";
    /** The free-data-plan ("unicomtype", "telcom") values the host gives; null without a plan. */
    public static Map<String, String> freeNetFlowParams = null;
    /** The key and config of the direct (CDN) HLS URLs; unset, the player builds the URLs itself. */
    public static String directUrlKey = "";
    public static Map<String, String> directUrlConfig = null;

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String key) {
        appKey = key == null ? "" : key;
    }

    /**
     * The app id comes from the host config, not from the app key.
     */
    public static String getAppId() {
        return BaseInfo.getAppId();
    }

    /** The host's services, told when a module update is installed; null when it gave none. */
    public static TVKSDKMgr.IServiceProvider getServices() {
        return services;
    }

    public static void setServices(TVKSDKMgr.IServiceProvider provider) {
        services = provider;
    }

    public static String getQQ() {
        return qq;
    }

    public static void setQQ(String uin) {
        qq = uin == null ? "" : uin;
    }

    public static String getStaGuid() {
        return staGuid;
    }

    public static void setStaGuid(String guid) {
        staGuid = guid == null ? "" : guid;
    }

    public static String getQua() {
        return qua;
    }

    public static void setQua(String value) {
        qua = value == null ? "" : value;
    }

    public static String getSubModel() {
        return subModel;
    }

    public static void setSubModel(String value) {
        subModel = value == null ? "" : value;
    }

    public static int getOttFlag() {
        return ottFlag;
    }

    public static void setOttFlag(int flag) {
        ottFlag = flag;
    }

    public static void setProxy(String ip, int port) {
        proxyIp = ip;
        proxyPort = port;
    }

    public static String getProxyIp() {
        return proxyIp;
    }

    public static int getProxyPort() {
        return proxyPort;
    }

    /** An unparsable config is kept as an empty one, so every host lookup answers "". */
    public static void setHostConfig(String config) {
        JSONObject parsed = new JSONObject();
        // A null or "" config also yields an empty one; the previous config is never kept.
        if (!TextUtils.isEmpty(config)) {
            try {
                parsed = new JSONObject(config);
            } catch (Exception e) {
                parsed = new JSONObject();
            }
        }
        hostConfig = parsed;
    }

    public static String getHostConfigValue(String key) {
        // optString never returns null here: a missing key gives "", and a number or boolean gives
        // its text, e.g. 12 as "12".
        return hostConfig.optString(key, "");
    }

    /** The host config's value, or the code's own default when the config has none. */
    public static String getHostConfigValue(String key, String defaultValue) {
        // A key that is present but has an empty value also gets the default.
        String value = getHostConfigValue(key);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    /** The player configuration id the host config assigns to this licence; 0 when it names none. */
    public static int getConfid() {
        return ParseUtils.parseInt(getHostConfigValue("confid"), 0);
    }

    /** The user's operator data-plan (unicom) code and state, and its details; none by default. */
    public static String upc = "";
    public static int upcState = 0;
    public static Map<String, String> upcInfo = null;
    /** The key and details of a mobile data plan that lets a video go on over a mobile network. */
    public static String mobileFlowKey = "";
    public static Map<String, String> mobileFlowInfo = null;
    private static Map<String, String> reportInfoMap = null;

    /** The report fields of the video being opened. */
    public static void setReportInfoMap(Map<String, String> map) {
        // Stores the caller's map itself, not a copy, so later changes to it show through; null
        // clears it.
        reportInfoMap = map;
    }
}
