/*
 * Stand-in for the ad SDK's config manager (the ad service is not rebuilt): it gives the text of
 * the warning tip shown over an ad.
 */
package com.tencent.tads.service;

public class AdConfigManager {
    private static final AdConfigManager INSTANCE = new AdConfigManager();

    public static AdConfigManager getInstance() {
        return INSTANCE;
    }

    public String getWarnerToastText() {
        return "广告期间请勿离开";
    }
}
