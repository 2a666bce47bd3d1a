/*
 * A process-wide singleton over the private preferences file "odk_stat_config", which holds the
 * config text and its md5 under two keys.
 */
package com.tencent.odk.player.client.service.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the stat SDK's last server config and its md5 on the device.
 */
public class ConfigStore {
    private static final String PREFS = "odk_stat_config";
    private static final String KEY_CONFIG = "system_config";
    private static final String KEY_MD5 = "system_config_md5";
    private static ConfigStore instance;

    private final SharedPreferences preferences;

    /**
     * Preferences are opened from the application context, so the same file is used whichever
     * Context asks first.
     */
    private ConfigStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Later calls return the first instance and ignore their context.
     */
    public static synchronized ConfigStore getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigStore(context);
        }
        return instance;
    }

    /** "" when nothing was stored. */
    public String getSystemConfig() {
        return preferences.getString(KEY_CONFIG, "");
    }

    public void saveSystemConfig(String config, String md5) {
        // Both keys go in one commit, which is written before the method returns.
        preferences.edit().putString(KEY_CONFIG, config).putString(KEY_MD5, md5).commit();
    }
}
