/*
 * Stand-in for the TV app's shell (the host program that loads this SDK): it holds the values
 * the shell gives its plug-ins. The example and the tests fill them as the shell would.
 */
package com.tencent.ktsdk.main;

import android.content.Context;

public class UniSDKShell {
    private static Context context;
    private static String appkey = "";
    private static String license = "";
    private static String appid = "";
    private static String pt = "";
    private static String channel = "";
    private static boolean debug = false;

    public static void init(Context shellContext, String shellAppkey, String shellLicense) {
        context = shellContext;
        appkey = shellAppkey;
        license = shellLicense;
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppkey() {
        return appkey;
    }

    public static String getLicense() {
        return license;
    }

    public static String getAppid() {
        return appid;
    }

    public static String getPT() {
        return pt;
    }

    public static void setPT(String value) {
        pt = value;
    }

    public static String getChannel() {
        return channel;
    }

    public static void setChannel(String value) {
        channel = value;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean value) {
        debug = value;
    }
}
