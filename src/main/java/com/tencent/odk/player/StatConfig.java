package com.tencent.odk.player;

import android.content.Context;

import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;

/**
 * The stat SDK's settings: where its log goes, the hosts its reports are sent to, and the
 * statistics switches the server config sets.
 */
public class StatConfig {
    /**
     * Null until set; OdkLog then writes to android.util.Log. It is read on every log call, so
     * setting it takes effect at once.
     */
    private static volatile LogCallback logCallback;
    /**
     * Starts empty, and ConfigSyncTask uses it as the whole URL. A sync run before it is set fails
     * in new URL, and that failure is only logged.
     */
    private static volatile String statReportHost = "";
    private static volatile String bossReportHost = "";
    /**
     * All settings are volatile so a value written on one thread, such as the sync thread, is seen
     * by readers on other threads without locking.
     */
    private static volatile boolean statisticsEventReportEnabled = true;
    private static volatile int statisticsCycle = 1;
    /**
     * 100 means every event is sampled. The setter stores any int as given and checks no range.
     */
    private static volatile int statisticsScale = 100;
    private static volatile int maxBatchReportCount = 30;

    public static void setLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    public static LogCallback getLogCallback() {
        return logCallback;
    }

    public static void setStatReportHost(String host) {
        statReportHost = host;
    }

    public static String getStatReportHost() {
        return statReportHost;
    }

    public static void setBossReportHost(String host) {
        bossReportHost = host;
    }

    public static String getBossReportHost() {
        return bossReportHost;
    }

    /** The app key the SDK was started with. */
    public static String getAppKey(Context context) {
        // The context is not used; the key comes from TVKCommParams.
        return TVKCommParams.getAppKey();
    }

    /**
     * An app version given apart from the package's. The SDK is given none, so "" and callers
     * send the package's versionName.
     */
    public static String getVersion(Context context) {
        return "";
    }

    public static void setStatisticsEventReportEnabled(boolean enabled) {
        statisticsEventReportEnabled = enabled;
    }

    public static boolean isStatisticsEventReportEnabled() {
        return statisticsEventReportEnabled;
    }

    public static void setStatisticsCycle(int cycle) {
        statisticsCycle = cycle;
    }

    public static int getStatisticsCycle() {
        return statisticsCycle;
    }

    /** The percent of events sampled. */
    public static void setStatisticsScale(int scale) {
        // No range check: 0, a negative number or a value over 100 is stored as given.
        statisticsScale = scale;
    }

    public static int getStatisticsScale() {
        return statisticsScale;
    }

    public static void setMaxBatchReportCount(int count) {
        maxBatchReportCount = count;
    }

    public static int getMaxBatchReportCount() {
        return maxBatchReportCount;
    }
}
