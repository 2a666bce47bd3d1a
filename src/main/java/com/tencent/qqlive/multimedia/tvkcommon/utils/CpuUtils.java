/*
 * Builds two snapshots, one of device facts and one of network facts, each in full in a fresh
 * object, then publishes it to a volatile field in one assignment. Readers therefore see an old or
 * a new snapshot, never a half-filled one. Every device or network getter reads through
 * device(context) or network(context), which fill a missing snapshot on first use. The app, CPU
 * and OS getters read the package manager, Build or the kernel on each call with nothing cached.
 * Several getters are plain aliases of others.
 */
package com.tencent.qqlive.multimedia.tvkcommon.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Facts about the device, the host app and the network, read from the Android APIs. Device facts
 * are read once (initialize/updateDeviceInfo read them again); network facts are kept until
 * updateNetworkState reads them again, which the players do when the network changes. A fact the
 * device does not give (no permission, no radio) is "" or -1.
 *
 * Network types: 0 none, 1 Wi-Fi, 2/3/4 a 2G/3G/4G-or-later mobile network, 5 Ethernet. The
 * network class is the kind only: 0 none, 1 Wi-Fi, 2 mobile, 5 Ethernet. CPU architectures: 1 x86,
 * 2 MIPS, 3 ARMv5/6, 6 ARMv7, 7 ARM64, 0 unknown.
 */
public class CpuUtils {
    /**
     * Null until the first update or first getter; each updateDeviceInfo run replaces it with a
     * new object rather than changing it in place.
     */
    private static volatile DeviceFacts device;
    /**
     * Null until updateNetworkState first runs; each run swaps in a new NetworkFacts.
     */
    private static volatile NetworkFacts network;

    /**
     * The "" and -1 defaults stay wherever a source is missing; the screen sizes are always filled
     * from the display metrics.
     */
    private static class DeviceFacts {
        String deviceId = "";
        String imei = "";
        String imsi = "";
        String mac = "";
        int mcc = -1;
        int mnc = -1;
        int screenWidth;
        int screenHeight;
    }

    /**
     * available false with type and class 0 is the state for no connection; ssid and bssid are
     * read apart from these.
     */
    private static class NetworkFacts {
        boolean available;
        int type;
        int networkClass;
        String ssid = "";
        String bssid = "";
    }

    public static void initialize(Context context) {
        updateDeviceInfo(context);
        updateNetworkState(context);
    }

    public static void updateDeviceInfo(Context context) {
        DeviceFacts facts = new DeviceFacts();
        facts.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            // Only the two identifiers sit in the try: if getImei throws for lack of permission,
            // imsi is not read and both stay "", while the operator code below is still read.
            try {
                facts.imei = valueOf(telephony.getImei());
                facts.imsi = valueOf(telephony.getSubscriberId());
            } catch (SecurityException e) {
                Logger.warn("MediaPlayerMgr[CpuUtils.java]", "no phone state permission: " + e);
            }
            String operator = telephony.getNetworkOperator();
            // The operator string is MCC then MNC, e.g. "46000" gives mcc 460 and mnc 0; a string
            // of three characters or fewer leaves both -1, and -1 is also the fallback handed to
            // ParseUtils for digits that do not parse.
            if (operator != null && operator.length() > 3) {
                facts.mcc = ParseUtils.parseInt(operator.substring(0, 3), -1);
                facts.mnc = ParseUtils.parseInt(operator.substring(3), -1);
            }
        }
        WifiInfo wifi = wifiInfo(context);
        if (wifi != null) {
            facts.mac = valueOf(wifi.getMacAddress());
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        facts.screenWidth = metrics.widthPixels;
        facts.screenHeight = metrics.heightPixels;
        // Published last, so no reader sees the facts while they are being filled.
        device = facts;
    }

    public static void updateNetworkState(Context context) {
        NetworkFacts facts = new NetworkFacts();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        // A network that exists but is still connecting counts as unavailable, leaving type and
        // class 0.
        facts.available = active != null && active.isConnected();
        if (facts.available) {
            switch (active.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    facts.type = facts.networkClass = 1;
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    facts.type = facts.networkClass = 5;
                    break;
                // Any connection type other than Wi-Fi and Ethernet is treated as mobile, e.g. an
                // HSPA connection gives class 2 and type 3.
                default:
                    facts.networkClass = 2;
                    facts.type = mobileGeneration(active.getSubtype());
                    break;
            }
        }
        // Read whatever the active network is, so SSID and BSSID come from the Wi-Fi manager even
        // on mobile or with no connection.
        WifiInfo wifi = wifiInfo(context);
        if (wifi != null) {
            facts.ssid = valueOf(wifi.getSSID());
            facts.bssid = valueOf(wifi.getBSSID());
        }
        network = facts;
    }

    private static int mobileGeneration(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return 3;
            // Every subtype not listed, LTE and later as well as an unknown subtype, gives 4.
            default:
                return 4;
        }
    }

    private static WifiInfo wifiInfo(Context context) {
        // The application context's service is used, whatever context the caller passed.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi == null ? null : wifi.getConnectionInfo();
    }

    /**
     * Turns the null the platform getters can return into "", the class's value for a fact the
     * device does not give.
     */
    private static String valueOf(String text) {
        return text == null ? "" : text;
    }

    private static DeviceFacts device(Context context) {
        // Two threads that find the snapshot null may both read the device; the later assignment
        // is kept, and either way a complete snapshot is returned.
        if (device == null) {
            updateDeviceInfo(context);
        }
        return device;
    }

    private static NetworkFacts network(Context context) {
        if (network == null) {
            updateNetworkState(context);
        }
        return network;
    }

    public static String getDeviceId(Context context) {
        return device(context).deviceId;
    }

    public static String getImei(Context context) {
        return device(context).imei;
    }

    public static String getImsi(Context context) {
        return device(context).imsi;
    }

    public static String getMac(Context context) {
        return device(context).mac;
    }

    public static String getMacAddress(Context context) {
        return getMac(context);
    }

    public static int getMcc(Context context) {
        return device(context).mcc;
    }

    public static int getMnc(Context context) {
        return device(context).mnc;
    }

    public static int getScreenWidth(Context context) {
        return device(context).screenWidth;
    }

    public static int getScreenHeight(Context context) {
        return device(context).screenHeight;
    }

    public static boolean isNetworkAvailable(Context context) {
        return network(context).available;
    }

    public static int getNetworkType(Context context) {
        return network(context).type;
    }

    public static int getNetworkClass(Context context) {
        return network(context).networkClass;
    }

    /**
     * Returns the class, not the type: on a 3G network getNetworkType gives 3 while this gives 2.
     */
    public static int getNetType(Context context) {
        return getNetworkClass(context);
    }

    public static String getSsid(Context context) {
        return network(context).ssid;
    }

    public static String getBssid(Context context) {
        return network(context).bssid;
    }

    /** The host app's version name, "" when it cannot be read. */
    public static String getAppVersion(Context context) {
        try {
            // valueOf covers a manifest with no version name.
            return valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppVersionName(Context context) {
        return getAppVersion(context);
    }

    /** The host (third-party) app the player runs in, by its version. */
    public static String getThirdApp(Context context) {
        return getAppVersion(context);
    }

    public static String getAppPackageName() {
        // Takes no context and uses the one TVKCommParams.getApplicationContext() returns instead.
        return TVKCommParams.getApplicationContext().getPackageName();
    }

    /** The store the host app was published to: the "market_id" of its manifest, -1 without. */
    public static int getMarketId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt also gives -1 when market_id is present but not stored as an integer.
            return info.metaData == null ? -1 : info.metaData.getInt("market_id", -1);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getCpuCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static int getCoreCount() {
        return getCpuCoreCount();
    }

    public static String getCpuHardware() {
        return Build.HARDWARE;
    }

    /** The first core's highest clock in kHz, 0 when the kernel does not tell. */
    public static long getCpuFrequency() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            // The file holds one number in kHz, e.g. "1800000" for 1.8 GHz; a missing or
            // unreadable file gives 0 through the catch.
            return ParseUtils.parseLong(reader.readLine(), 0L);
        } catch (IOException e) {
            return 0L;
        }
    }

    public static int getCpuArch() {
        // Only the device's preferred ABI counts; an empty list gives "" and so 0.
        String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
        // x86_64 also starts with "x86" and so gives 1.
        if (abi.startsWith("x86")) {
            return 1;
        } else if (abi.startsWith("mips")) {
            return 2;
        } else if (abi.startsWith("arm64")) {
            return 7;
        } else if (abi.startsWith("armeabi-v7a")) {
            return 6;
        } else if (abi.startsWith("armeabi")) {
            return 3;
        }
        return 0;
    }
}
