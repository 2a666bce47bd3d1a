/*
 * Stand-in for the TV app shell's licence host manager: it gives the host config the shell was
 * given for each licence (a JSON object of hosts), and the stat and boss hosts from it.
 */
package com.tencent.ktsdk.common.common;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class CommonLicenseHostMng {
    private static final CommonLicenseHostMng INSTANCE = new CommonLicenseHostMng();
    private static final Map<String, String> HOST_CONFIGS = new HashMap<>();
    private static String currentLicense = "";

    public static CommonLicenseHostMng getInstance() {
        return INSTANCE;
    }

    public static synchronized void setPlayerHostConfig(String license, String hostConfig) {
        HOST_CONFIGS.put(license, hostConfig);
        currentLicense = license;
    }

    /** "" for a licence the shell has no config for. */
    public static synchronized String getPlayerHostConfig(String license) {
        String config = HOST_CONFIGS.get(license);
        return config == null ? "" : config;
    }

    private static synchronized String currentHost(String key) {
        try {
            return new JSONObject(getPlayerHostConfig(currentLicense)).optString(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    public String getOdkHost() {
        return currentHost("odk");
    }

    public String getBtraceHost() {
        return currentHost("btrace");
    }
}
