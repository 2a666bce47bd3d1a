/*
 * Stand-in for the TV app shell's network settings: whether it goes through an HTTP proxy, and
 * which one (from the shell's "http_proxy" value, "ip:port").
 */
package com.tencent.ktsdk.common.common;

public class CommonNetworkSetting {

    public static boolean isHttpProxyMode() {
        return getProxyPort() > 0;
    }

    public static String getProxyIp() {
        String proxy = CommonShellAPI.getStringForKey("http_proxy", "");
        int colon = proxy.lastIndexOf(':');
        return colon > 0 ? proxy.substring(0, colon) : "";
    }

    public static int getProxyPort() {
        String proxy = CommonShellAPI.getStringForKey("http_proxy", "");
        int colon = proxy.lastIndexOf(':');
        try {
            return colon > 0 ? Integer.parseInt(proxy.substring(colon + 1)) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
