/*
 * Stand-in for the download proxy's front (the proxy's native service is not here): it keeps
 * the settings the host gives it, which the stand-in's play manager reads, and answers where a
 * logo kept with the offline videos lies (files/offline_logo/KEY of the app), "" when none is.
 */
package com.tencent.qqlive.downloadproxy.tvkhttpproxy.api;

import android.content.Context;

import java.io.File;

public class TVKTencentDownloadProxy {
    private static Context applicationContext;
    private static String hostConfig = "";
    private static int maxUseMemory = 0;

    public static synchronized void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }

    public static synchronized void setHostConfig(String config) {
        hostConfig = config;
    }

    public static synchronized String getHostConfig() {
        return hostConfig;
    }

    /** The stand-in has no service of its own: its play manager runs in the app's process either way. */
    public static synchronized void setUseService(boolean use) {
    }

    /** The memory, in MB, the proxy may use for its cache. */
    public static synchronized void setMaxUseMemory(int memoryMb) {
        maxUseMemory = memoryMb;
    }

    public static synchronized int getMaxUseMemory() {
        return maxUseMemory;
    }

    public static synchronized String getOfflineLogoPath(String key) {
        File file = applicationContext == null ? null : new File(applicationContext.getFilesDir(), "offline_logo/" + key);
        return file != null && file.isFile() ? file.getPath() : "";
    }
}
