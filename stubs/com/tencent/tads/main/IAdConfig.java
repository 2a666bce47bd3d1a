/*
 * Stand-in for the ad SDK's config (the ad service is not rebuilt): the settings the player's
 * init hands it.
 */
package com.tencent.tads.main;

import java.util.List;

public interface IAdConfig {
    void setAppChannel(String channel);

    void setTvChid(String chid);

    void setMid(String mid);

    void setInterceptList(List<String> list, boolean intercept);

    void setOpenLandingPageWay(int way);

    void setUseMma(boolean useMma);

    void setShowAdLog(boolean show);

    void init();

    boolean isPlayingAd();
}
