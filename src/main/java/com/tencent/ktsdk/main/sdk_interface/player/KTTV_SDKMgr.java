package com.tencent.ktsdk.main.sdk_interface.player;

/**
 * What the TV app's shell asks of the player plug-in.
 */
public interface KTTV_SDKMgr {
    /**
     * The example gets players and views from the one factory this returns.
     */
    KTTV_IProxyFactory getProxyFactory();

    KTTV_IAdConfig getAdConfig();

    boolean isSupportPlaySpeed();
}
