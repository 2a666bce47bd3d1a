/*
 * Stand-in for the ad SDK's manager (the ad service is not rebuilt): it keeps the config it is
 * given and whether it was started. It never plays an ad.
 */
package com.tencent.tads.main;

import android.content.Context;

import java.util.List;

public class AdManager {
    private static final AdManager INSTANCE = new AdManager();
    private static final Config CONFIG = new Config();
    private boolean started = false;

    /** The values the player set, as the ad SDK would keep them. */
    public static class Config implements IAdConfig {
        public String appChannel;
        public String tvChid;
        public String mid;
        public List<String> interceptList;
        public int openLandingPageWay;
        public boolean useMma;
        public boolean showAdLog;
        public boolean initialized;

        @Override
        public void setAppChannel(String channel) {
            appChannel = channel;
        }

        @Override
        public void setTvChid(String chid) {
            tvChid = chid;
        }

        @Override
        public void setMid(String value) {
            mid = value;
        }

        @Override
        public void setInterceptList(List<String> list, boolean intercept) {
            interceptList = list;
        }

        @Override
        public void setOpenLandingPageWay(int way) {
            openLandingPageWay = way;
        }

        @Override
        public void setUseMma(boolean value) {
            useMma = value;
        }

        @Override
        public void setShowAdLog(boolean show) {
            showAdLog = show;
        }

        @Override
        public void init() {
            initialized = true;
        }

        @Override
        public boolean isPlayingAd() {
            return false;
        }
    }

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public static IAdConfig getAdConfig() {
        return CONFIG;
    }

    public synchronized void start(Context context, String param) {
        started = true;
        SLog.i("AdManager", "start");
    }

    public synchronized boolean isStarted() {
        return started;
    }
}
