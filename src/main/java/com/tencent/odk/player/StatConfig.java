package com.tencent.odk.player;

/**
 * The stat SDK's settings: where its log goes and the hosts its reports are sent to.
 */
public class StatConfig {
    private static volatile LogCallback logCallback;
    private static volatile String statReportHost = "";
    private static volatile String bossReportHost = "";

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
}
