package com.tencent.ktsdk.main.sdk_interface.player;

/**
 * The ad settings the TV app may change.
 */
public interface KTTV_IAdConfig {

    /** The app's side of the ad service: it hears the ad SDK's status changes. */
    interface KTTV_IAdTadServiceHandler {
        void onTadStatusUpdate(String action);
    }

    /**
     * This handler hears onTadStatusUpdate, and the action argument names each status change.
     */
    void setAdServiceHandler(KTTV_IAdTadServiceHandler handler);

    boolean isPlayingAd();

    void setEnableVipCountdown(boolean isEnable);
}
