/*
 * Sets up the player SDK, its download proxy, the ad module and stat reporting, and routes each
 * library's logging into TVCommonLog. initPlayerSdk is the one public entry point. It checks the
 * app key and context, and gives the host config to both the proxy and the player SDK before the
 * SDK is initialized. It then configures ads, stat hosts, logging, proxy and DNS, sub-model and
 * QUA, and initializes the SDK with the GUID. Afterwards it pushes control params with Dolby
 * preview forced off, records the platform id and sizes the P2P memory. The nested classes bridge
 * the SDK's log, log-report and DNS callbacks.
 */
package com.tencent.ktsdk.mediaplayer;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.ktsdk.common.common.CommonDeviceUtils;
import com.tencent.ktsdk.common.common.CommonLicenseHostMng;
import com.tencent.ktsdk.common.common.CommonNetworkSetting;
import com.tencent.ktsdk.common.common.CommonSdkData;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.report.EventReporter;
import com.tencent.odk.StatConfig;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.api.TVKTencentDownloadProxy;
import com.tencent.qqlive.multimedia.TVKSDKMgr;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlivetv.AppHttpDns;
import com.tencent.qqlivetv.DnsResolver;
import com.tencent.qqlivetv.DnsResolverRegistry;
import com.tencent.tads.main.AdManager;
import com.tencent.tads.main.AppAdConfig;
import com.tencent.tads.main.IAdConfig;
import com.tencent.tads.main.SLog;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PlayerInitMng {

    /**
     * Set only after every step of initPlayerSdk has succeeded, so a step that throws leaves it
     * false and the next call runs the whole sequence again; no lock guards it.
     */
    private static boolean initialized = false;
    /**
     * Platform id reported by the player SDK after init; stays empty until a successful init
     * returns a non-empty value.
     */
    private static String platformId = "";
    
    /**
     * Installs the ad log bridge first, then fills in the ad config; hasAdPlay only decides
     * whether ad logs are shown. When getAdConfig returns null, nothing after the log bridge runs,
     * including start.
     */
    private static void configAd(boolean hasAdPlay) {
        SLog.setOnLogListener(new SLog.OnLogListener() {
            @Override
            public void v(String TAG, String msg) {
                TVCommonLog.v(TAG, msg);
            }

            @Override
            public void d(String TAG, String msg) {
                TVCommonLog.d(TAG, msg);
            }

            @Override
            public void i(String TAG, String msg) {
                TVCommonLog.i(TAG, msg);
            }

            @Override
            public void w(String TAG, String msg) {
                TVCommonLog.w(TAG, msg);
            }

            @Override
            public void e(String TAG, String msg) {
                TVCommonLog.e(TAG, msg);
            }

            @Override
            public void e(String TAG, String msg, Throwable e) {
                TVCommonLog.e(TAG, msg, e);
            }
        });

        IAdConfig config = AdManager.getAdConfig();
        if (config != null) {
            config.setAppChannel(UniSDKShell.getPT());
            config.setTvChid(UniSDKShell.getChannel());
            // A failure while reading the stat mid is logged, and the rest of the ad config is
            // still applied without it.
            try {
                config.setMid(StatConfig.getMid(UniSDKShell.getContext()));
            } catch (Throwable throwable) {
                TVCommonLog.e("PlayerInitMng", "### configPlayerAd ex: " + throwable.toString());
            }
            AppAdConfig.getInstance().setEnableVipCountdown(false);
            config.setInterceptList(null, false);
            config.setOpenLandingPageWay(1);
            config.setUseMma(true);
            config.setShowAdLog(hasAdPlay);

            // init runs after every setter above, and the manager is started only after init.
            config.init();
            AdManager.getInstance().start(UniSDKShell.getContext(), "");
        }
    }

    /**
     * Bridges ODK player stat logs to TVCommonLog: warnings with a throwable go to error level,
     * and onDebug with a throwable logs only its toString. Report hosts come from the license host
     * manager.
     */
    private static void configStatReport() {
        // ODK log redirect
        com.tencent.odk.player.StatConfig.setLogCallback(new com.tencent.odk.player.LogCallback() {
            @Override
            public void onVervose(String tag, String message) {
                TVCommonLog.v(tag, message);
            }

            @Override
            public void onWarn(String tag, String message, Throwable throwable) {
                TVCommonLog.e(tag, message, throwable);
            }

            @Override
            public void onInfo(String tag, String message) {
                TVCommonLog.i(tag, message);
            }

            @Override
            public void onError(String tag, String message, Throwable throwable) {
                TVCommonLog.e(tag, message, throwable);
            }

            @Override
            public void onDebug(String tag, Throwable throwable) {
                TVCommonLog.d(tag, throwable.toString());
            }

            @Override
            public void onDebug(String tag, String message) {
                TVCommonLog.d(tag, message);
            }

            @Override
            public void onError(String tag, String message) {
                TVCommonLog.e(tag, message);
            }

            @Override
            public void onWarn(String tag, String message) {
                TVCommonLog.w(tag, message);
            }
        });
        com.tencent.odk.player.StatConfig.setStatReportHost(CommonLicenseHostMng.getInstance().getOdkHost());
        com.tencent.odk.player.StatConfig.setBossReportHost(CommonLicenseHostMng.getInstance().getBtraceHost());
    }

    /**
     * Chooses the P2P proxy memory cap. A positive "p2p_sdk_memory" wins over a positive
     * "p2p_max_memory"; -1 is the default when a key is absent. When neither is positive, the cap
     * follows tiers of total device memory.
     */
    private static void configP2PMemory() {
        int totalMemory = CommonDeviceUtils.getTotalMemory();
        TVCommonLog.i("PlayerInitMng", "### configPlayerP2PMemorySize total memory:" + totalMemory);
        int useMemory;
        int playerSdkMaxMem = CommonShellAPI.getIntForKey("p2p_sdk_memory", -1);
        int maxMemory = CommonShellAPI.getIntForKey("p2p_max_memory", -1);
        if (playerSdkMaxMem > 0) {
            TVCommonLog.i("PlayerInitMng", "### use sdk config Memory");
            useMemory = playerSdkMaxMem;
        } else if (maxMemory > 0) {
            TVCommonLog.i("PlayerInitMng", "### use config Memory");
            useMemory = maxMemory;
        } else {
            // Tiers, in the unit getTotalMemory returns: below 512000 gives 30, below 1048576
            // gives 80, anything larger gives 100. For example, 600000 gives 80.
            if (totalMemory < 500 * 1024) {
                useMemory = 30;
            } else if (totalMemory < 700 * 1024) {
                useMemory = 80;
            } else if (totalMemory < 1024 * 1024) {
                useMemory = 80;
            } else {
                useMemory = 100;
            }
        }
        TVCommonLog.i("PlayerInitMng", "### setMemory: " + useMemory);
        TVKTencentDownloadProxy.setMaxUseMemory(useMemory);
    }

    /**
     * Returns params with player_config.enable_dolby_preview set to false, keeping all other keys.
     * Empty input yields {"player_config":{"enable_dolby_preview":false}}. Input that fails to
     * parse is returned unchanged.
     */
    private static String disableDolbyPreview(String params) {
        String paramsTmp = params;
        try {
            JSONObject jsonObject;
            if (!TextUtils.isEmpty(params)) {
                jsonObject = new JSONObject(params);
            } else {
                jsonObject = new JSONObject();
            }
            // optJSONObject gives null when the key is missing or holds a non-object; the else
            // branch then writes a fresh object over it.
            JSONObject playerObject = jsonObject.optJSONObject("player_config");
            if (playerObject != null) {
                playerObject.put("enable_dolby_preview", false);
            } else {
                JSONObject temp = new JSONObject();
                temp.put("enable_dolby_preview", false);
                jsonObject.put("player_config", temp);
            }

            paramsTmp = jsonObject.toString();
        } catch (Exception e) {
            TVCommonLog.e("PlayerInitMng", "### dealControlParamDisableDolbyPreview Exception: " + e.toString());
        }
        return paramsTmp;
    }

    /**
     * Returns false when the app key is empty, the context is null, or any step throws. Returns
     * true when init succeeds or has already succeeded.
     */
    public static boolean initPlayerSdk() {
        try {
            Context context = UniSDKShell.getContext();
            if (TextUtils.isEmpty(UniSDKShell.getAppkey()) || context == null) {
                TVCommonLog.e("PlayerInitMng", "### initPlayerSdk param err.");
                return false;
            }

            if (initialized) {
                TVCommonLog.d("PlayerInitMng", "### initPlayerSdk already init return");
                return true;
            }

            // set player host config
            String hostConfig = CommonLicenseHostMng.getPlayerHostConfig(UniSDKShell.getLicense());
            // The same host config must reach both the proxy and the SDK before initSdkWithGuid
            // below.
            TVKTencentDownloadProxy.setHostConfig(hostConfig);
            TVKSDKMgr.setHostConfigBeforeInitSDK(hostConfig);

            configAd(true);
            configStatReport();

            TVKTencentDownloadProxy.setApplicationContext(context);
            TVKTencentDownloadProxy.setUseService(false);
            TVKSDKMgr.setDebugEnable(UniSDKShell.isDebug());
            TVKSDKMgr.setOnLogListener(new PlayerSdkLogListener());
            TVKSDKMgr.setOnLogReportListener(new LogReportListener());
            // The HTTP proxy is passed to the SDK only in proxy mode; otherwise no proxy is set.
            if (CommonNetworkSetting.isHttpProxyMode()) {
                TVKSDKMgr.setProxy(CommonNetworkSetting.getProxyIp(), CommonNetworkSetting.getProxyPort());
            }
            TVKSDKMgr.setDnsResolverListener(new AppDnsResolver(DnsResolverRegistry.get()));
            // sdk Submodel ， qua信息
            String deviceStr = CommonDeviceUtils.getModel(context) + "_"
                    + CommonDeviceUtils.getDevice() + "_"
                    + CommonDeviceUtils.getBoard(context);
            // Stays empty if UTF-8 is reported unsupported, so an empty sub-model is set. Encoding
            // turns, for example, spaces in the model name into "+".
            String subModel = "";
            try {
                subModel = URLEncoder.encode(deviceStr, "utf-8");
            } catch (UnsupportedEncodingException unsupportedEncodingException) {
                TVCommonLog.e("PlayerInitMng", "encodeUrlParam UnsupportedEncodingException-->" + unsupportedEncodingException);
            }
            TVKCommParams.setSubModel(subModel);
            // 设置当前plugin的qua
            TVKSDKMgr.setQUA(CommonSdkData.getPluginQUA(context));
            // 初始化 sdk
            TVKSDKMgr.initSdkWithGuid(context, UniSDKShell.getAppkey(), "", CommonShellAPI.getGuid());
            // The OTT flag is set only after initSdkWithGuid has run.
            TVKCommParams.setOttFlag(CommonShellAPI.getOttFlag());

            String controlParams = CommonShellAPI.getStringForKey("play_control_param", "");
            // On success the result is never empty, so initSdkConfig runs even when no control
            // param is stored; it is skipped only when an empty stored value also fails to
            // convert.
            controlParams = disableDolbyPreview(controlParams);
            if (!TextUtils.isEmpty(controlParams)) {
                TVKSDKMgr.initSdkConfig(controlParams);
                TVCommonLog.d("PlayerInitMng", "### initSdkConfig playControlParam: " + controlParams);
            }

            // The platform is read back after SDK init and forwarded to the shell only when
            // non-empty.
            platformId = TVKSDKMgr.getPlatform();
            if (!TextUtils.isEmpty(platformId)) {
                CommonShellAPI.setPlatform(platformId);
            }
            // set p2p memory
            configP2PMemory();
            TVCommonLog.i("PlayerInitMng", "### initPlayerSdk mPlatformId: " + platformId);
            initialized = true;
        } catch (Throwable e) {
            TVCommonLog.e("PlayerInitMng", "initPlayerSdk Exception, e: " + e.toString());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Forwards each player SDK log level to the same TVCommonLog level and returns its int result.
     */
    private static class PlayerSdkLogListener implements TVKSDKMgr.OnLogListener {

        @Override
        public int w(String tag, String msg) {
            return TVCommonLog.w(tag, msg);
        }

        @Override
        public int v(String tag, String msg) {
            return TVCommonLog.v(tag, msg);
        }

        @Override
        public int i(String tag, String msg) {
            return TVCommonLog.i(tag, msg);
        }

        @Override
        public int e(String tag, String msg) {
            return TVCommonLog.e(tag, msg);
        }

        @Override
        public int d(String tag, String msg) {
            return TVCommonLog.d(tag, msg);
        }
    }

    /**
     * Handles SDK log reports. Depending on the keys present, it starts a speed check, sends a
     * short failure event, or uploads the full log.
     */
    public static class LogReportListener implements TVKSDKMgr.OnLogReportListener {
        private String vinfoRequestKey = "invalid_vinfo_request";
        private String vinfoExceptionKey = "invalid_vinfo_exception";
        private String checkSpeedKey = "trigger_check_speed";

        @Override
        public void onLogReport(Map<String, String> reportInfos) {
            TVCommonLog.i("TVK_SDKMgsrOnLogReportImpl", "onLogReport");

            String vinfoRequest = "";
            // A null map is tolerated throughout: vinfoRequest stays empty and control falls to
            // the upload branch.
            if (reportInfos != null && reportInfos.containsKey(vinfoRequestKey)) {
                vinfoRequest = reportInfos.get(vinfoRequestKey);
            }
            // Any non-empty value under trigger_check_speed starts a speed check, whichever branch
            // below runs.
            if (reportInfos != null && reportInfos.containsKey(checkSpeedKey)) {
                if(!TextUtils.isEmpty(reportInfos.get(checkSpeedKey))){
                    CommonShellAPI.startCheckSpeed(null);
                }
            }

            // A non-empty invalid_vinfo_request sends a compact event instead of the log upload;
            // otherwise the whole map, even null, goes to uploadUniSdkLogAuto.
            if (!TextUtils.isEmpty(vinfoRequest)) {
                TVCommonLog.i("TVK_SDKMgsrOnLogReportImpl", "onLogReport.do report playersdk json fail.");
                String vinfoException = null;
                if (reportInfos != null) {
                    vinfoException = reportInfos.get(vinfoExceptionKey);
                }

                int maxLen = 100;
                // Over 100 characters keeps only the first 100. A missing value prints as "null" in
                // msg.
                if (vinfoException != null && vinfoException.length() > maxLen) {
                    vinfoException = vinfoException.substring(0, maxLen);
                }
                // Example: request "abc" with a 150-character exception gives "req=abc,except="
                // followed by the first 100 characters.
                String msg = "req=" + vinfoRequest + "," + "except=" + vinfoException;
                EventReporter.report(UniSDKShell.getContext(), 4, "PlayerSDK", 10000, 1, msg,
                        null, null);
            } else {
                TVCommonLog.i("TVK_SDKMgsrOnLogReportImpl", "onLogReport.do report.");
                CommonShellAPI.uploadUniSdkLogAuto(reportInfos);
            }
        }
    }
    
    /**
     * Adapts the registry's resolver through AppHttpDns. lookup logs an UnknownHostException and
     * returns null; other exceptions propagate.
     */
    private static class AppDnsResolver implements TVKSDKMgr.DnsResolver {
        private AppHttpDns httpDns;

        private AppDnsResolver(DnsResolver resolver) {
            this.httpDns = new AppHttpDns(resolver);
        }

        @Override
        public List<InetAddress> lookup(String hostname) {
            try {
                return httpDns.lookup(hostname);
            } catch (UnknownHostException e) {
                TVCommonLog.w("PlayerInitMng", "lookup failed with exception:" + e);
            }
            return null;
        }
    }
}
