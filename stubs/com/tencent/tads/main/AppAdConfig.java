/*
 * Stand-in for the ad SDK's app-wide settings (the ad service is not rebuilt).
 */
package com.tencent.tads.main;

import com.tencent.tads.view.TadServiceHandler;

public class AppAdConfig {
    private static final AppAdConfig INSTANCE = new AppAdConfig();
    private boolean enableVipCountdown = true;
    private TadServiceHandler adServiceHandler;

    public static AppAdConfig getInstance() {
        return INSTANCE;
    }

    public synchronized void setEnableVipCountdown(boolean enable) {
        enableVipCountdown = enable;
    }

    public synchronized boolean isEnableVipCountdown() {
        return enableVipCountdown;
    }

    public synchronized void setAdServiceHandler(TadServiceHandler handler) {
        adServiceHandler = handler;
    }

    public synchronized TadServiceHandler getAdServiceHandler() {
        return adServiceHandler;
    }
}
