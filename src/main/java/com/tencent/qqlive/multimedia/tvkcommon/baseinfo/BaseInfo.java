package com.tencent.qqlive.multimedia.tvkcommon.baseinfo;

/**
 * Facts about this SDK build and the host it runs in.
 */
public class BaseInfo {

    /** The platform id that the host config assigns to this licence; "" when it names none. */
    public static String getPlatform() {
        return TVKCommParams.getHostConfigValue("platform");
    }
}
