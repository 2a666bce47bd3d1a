package com.tencent.qqlive.multimedia.tvkcommon.baseinfo;

import com.tencent.qqlive.multimedia.tvkcommon.utils.CpuUtils;

import java.util.UUID;

/**
 * Facts about this SDK build and the host it runs in. The ids a licence is given (platform,
 * sdtfrom, business type, app id) come from the host config; "" when it names none.
 */
public class BaseInfo {
    /**
     * Fixed in the build; getSdkVersion returns this same string.
     */
    private static final String PLAYER_VERSION = "7.5.000.1093";
    /** One id for this process's run, shared by every play id built in it. */
    private static final String SESSION_ID = UUID.randomUUID().toString();

    /** The platform id that the host config assigns to this licence; "" when it names none. */
    public static String getPlatform() {
        return TVKCommParams.getHostConfigValue("platform");
    }

    /**
     * Like getPlatform, these read the host config and give "" when it names none, never null.
     */
    public static String getSdtfrom() {
        return TVKCommParams.getHostConfigValue("sdtfrom");
    }

    public static String getBizType() {
        return TVKCommParams.getHostConfigValue("biz_type");
    }

    public static String getAppId() {
        return TVKCommParams.getHostConfigValue("appid");
    }

    public static String getPlayerVersion() {
        return PLAYER_VERSION;
    }

    public static String getSdkVersion() {
        return getPlayerVersion();
    }

    public static String getSessionId() {
        return SESSION_ID;
    }

    public static String getHostPackageName() {
        return CpuUtils.getAppPackageName();
    }

    public static String getHostVersionName() {
        // Reads through the context initSdkWithGuid stores; before that call it is null.
        return CpuUtils.getAppVersion(TVKCommParams.getApplicationContext());
    }
}
