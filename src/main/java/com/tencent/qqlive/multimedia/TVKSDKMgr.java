package com.tencent.qqlive.multimedia;

import android.content.Context;

import com.tencent.qqlive.multimedia.tvkcommon.api.ITVKProxyFactory;
import com.tencent.qqlive.multimedia.tvkcommon.api.TVKProxyFactory;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.BaseInfo;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.wrapper.AuthWrapper;

import org.json.JSONObject;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;

/**
 * The player SDK's static front: the host app sets its hosts, listeners and network settings
 * here, then calls initSdkWithGuid, which starts the licence check.
 */
public class TVKSDKMgr {
    private static final String TAG = "MediaPlayerMgr[TVKSDKMgr.java]";

    public interface OnLogListener {
        int d(String tag, String msg);

        int e(String tag, String msg);

        int i(String tag, String msg);

        int v(String tag, String msg);

        int w(String tag, String msg);
    }

    public interface OnLogReportListener {
        void onLogReport(Map<String, String> reportInfos);
    }

    public interface DnsResolver {
        List<InetAddress> lookup(String hostname);
    }

    /** Services the host hands the SDK (TVKCommParams.setServices). */
    public interface IServiceProvider {
        /** A module update has been installed: the host may reload the module. */
        void onModuleUpdated();
    }

    /**
     * Volatile, since the host may set these from any thread while the SDK reads them without
     * locking.
     */
    private static volatile OnLogListener logListener;
    private static volatile OnLogReportListener logReportListener;
    private static volatile DnsResolver dnsResolver;
    private static volatile boolean debugEnable = false;
    private static volatile ITVKProxyFactory proxyFactory;

    /**
     * A null, empty or unparsable string leaves the host config empty, so the licence ids BaseInfo
     * reads all come back "".
     */
    public static void setHostConfigBeforeInitSDK(String hostConfig) {
        TVKCommParams.setHostConfig(hostConfig);
    }

    public static void setDebugEnable(boolean enable) {
        debugEnable = enable;
    }

    public static boolean isDebugEnable() {
        return debugEnable;
    }

    public static void setOnLogListener(OnLogListener listener) {
        logListener = listener;
    }

    public static OnLogListener getOnLogListener() {
        return logListener;
    }

    public static void setOnLogReportListener(OnLogReportListener listener) {
        logReportListener = listener;
    }

    public static OnLogReportListener getOnLogReportListener() {
        return logReportListener;
    }

    /**
     * Stored as given; nothing here checks the ip or the port.
     */
    public static void setProxy(String ip, int port) {
        TVKCommParams.setProxy(ip, port);
    }

    public static void setDnsResolverListener(DnsResolver resolver) {
        dnsResolver = resolver;
    }

    public static DnsResolver getDnsResolver() {
        return dnsResolver;
    }

    public static void setQUA(String qua) {
        TVKCommParams.setQua(qua);
    }

    /**
     * Keeps the host's context, app key and guid, then asks the licence host about the app key.
     * The answer arrives later; until it grants the key, AuthWrapper.isAuthorized() is false.
     */
    public static synchronized void initSdkWithGuid(Context context, String appKey, String uin, String guid) {
        Logger.info(TAG, "initSdkWithGuid, appKey:" + appKey + ", guid:" + guid);
        // Only the application context is kept, so a passed Activity is not held for the life of
        // the process; a null context stays null.
        TVKCommParams.setApplicationContext(context == null ? null : context.getApplicationContext());
        TVKCommParams.setAppKey(appKey);
        TVKCommParams.setQQ(uin);
        TVKCommParams.setStaGuid(guid);
        // Under the class lock, so a repeated or concurrent init keeps the first factory and
        // getProxyFactory never sees it change.
        if (proxyFactory == null) {
            proxyFactory = new TVKProxyFactory();
        }
        // Runs last, so the app key and guid are already stored when the check starts.
        AuthWrapper.checkLicense(appKey, guid);
    }

    /** Loads the "player_config" object of the JSON into TVKMediaPlayerConfig.PlayerConfig. */
    public static void initSdkConfig(String config) {
        // A null or malformed string is logged and changes no setting; a config without
        // "player_config" changes nothing either.
        try {
            JSONObject json = new JSONObject(config);
            JSONObject playerConfig = json.optJSONObject("player_config");
            if (playerConfig != null) {
                TVKMediaPlayerConfig.PlayerConfig.load(playerConfig);
            }
        } catch (Exception e) {
            Logger.error(TAG, "initSdkConfig, bad config: " + e.toString());
        }
    }

    public static String getPlatform() {
        return BaseInfo.getPlatform();
    }

    /** Null until initSdkWithGuid has run, then always the same factory. */
    public static ITVKProxyFactory getProxyFactory() {
        return proxyFactory;
    }
}
