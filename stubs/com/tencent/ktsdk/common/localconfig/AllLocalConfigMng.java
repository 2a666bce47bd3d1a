/*
 * Stand-in for the TV app shell's local config: JSON objects kept under a config name in the
 * shell's values (CommonShellAPI), read one key at a time.
 */
package com.tencent.ktsdk.common.localconfig;

import com.tencent.ktsdk.common.common.CommonShellAPI;

import org.json.JSONObject;

public class AllLocalConfigMng {
    /** 1 when the player builds its login cookie from the shell's login. */
    public static int LOGIN_COOKIE_SETTING = 1;

    /** The key's int in the named config object; the default when either is missing. */
    public static int getIntCommonCfgWithFlag(String cfgName, String key, int defaultValue) {
        try {
            return new JSONObject(CommonShellAPI.getStringForKey(cfgName, "{}")).optInt(key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
