/*
 * Stand-in for the TV app shell's API to its plug-ins: its config values, the device guid, the
 * user's login, and the services a plug-in may start (speed check, log upload). Values are
 * filled by the example and the tests as the shell would; started services are only recorded.
 */
package com.tencent.ktsdk.common.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonShellAPI {
    private static final Map<String, String> VALUES = new HashMap<>();
    private static final List<Map<String, String>> UPLOADED_LOGS = new ArrayList<>();
    private static String guid = "";
    private static int ottFlag = 0;
    private static String platform = "";
    private static int speedChecks = 0;

    public static synchronized void setValueForKey(String key, String value) {
        VALUES.put(key, value);
    }

    public static synchronized String getStringForKey(String key, String defaultValue) {
        String value = VALUES.get(key);
        return value == null ? defaultValue : value;
    }

    /** A value that is missing or not a number gives the default. */
    public static synchronized int getIntForKey(String key, int defaultValue) {
        try {
            return Integer.parseInt(VALUES.get(key).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static synchronized String getGuid() {
        return guid;
    }

    public static synchronized void setGuid(String value) {
        guid = value;
    }

    public static synchronized int getOttFlag() {
        return ottFlag;
    }

    public static synchronized void setOttFlag(int value) {
        ottFlag = value;
    }

    public static synchronized String getPlatform() {
        return platform;
    }

    public static synchronized void setPlatform(String value) {
        platform = value;
    }

    public static synchronized void startCheckSpeed(Object listener) {
        speedChecks++;
    }

    public static synchronized int getSpeedCheckCount() {
        return speedChecks;
    }

    public static synchronized void uploadUniSdkLogAuto(Map<String, String> reportInfos) {
        UPLOADED_LOGS.add(reportInfos);
    }

    public static synchronized List<Map<String, String>> getUploadedLogs() {
        return new ArrayList<>(UPLOADED_LOGS);
    }

    // The user's login, as the shell's account module keeps it.
    public static String getKtLogin() {
        return getStringForKey("kt_login", "");
    }

    public static String getOpenId() {
        return getStringForKey("open_id", "");
    }

    public static String getAccessToken() {
        return getStringForKey("access_token", "");
    }

    public static String getVuserId() {
        return getStringForKey("vuserid", "");
    }

    public static String getVuSession() {
        return getStringForKey("vusession", "");
    }

    public static String getWXAppid() {
        return getStringForKey("wx_appid", "");
    }

    // The login used for playback, which the shell may keep apart from the main one.
    public static String getPlayKtLogin() {
        return getStringForKey("play_kt_login", getKtLogin());
    }

    public static String getPlayOpenId() {
        return getStringForKey("play_open_id", getOpenId());
    }

    public static String getPlayAccessToken() {
        return getStringForKey("play_access_token", getAccessToken());
    }

    public static String getPlayVuserid() {
        return getStringForKey("play_vuserid", getVuserId());
    }

    public static String getPlayVusession() {
        return getStringForKey("play_vusession", getVuSession());
    }
}
