/*
 * Hands out the player and ad facades, each created lazily on first request by wrapping the TVK
 * proxy factory or the ad SDK's IAdConfig. Once a wrapper exists, the same instance is returned on
 * every later call. While the underlying SDK returns null, nothing is cached and null is returned,
 * so the next call tries again.
 */
package com.tencent.ktsdk.mediaplayer;

import com.tencent.ktsdk.common.common.CommonFunctionCfg;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IAdConfig;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IProxyFactory;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_SDKMgr;
import com.tencent.qqlive.multimedia.TVKSDKMgr;
import com.tencent.qqlive.multimedia.tvkcommon.api.ITVKProxyFactory;
import com.tencent.tads.main.AdManager;
import com.tencent.tads.main.IAdConfig;

public class KTTV_SDKMgrInstance implements KTTV_SDKMgr {

    /**
     * Public and non-final, so getVersion returns whatever value this field holds at call time.
     */
    public static String MEDIAPLAYER_VER = "V4.1.2";
    private KTTV_IProxyFactory mKttvProxyFactory;
    private KTTV_IAdConfig mKttvAdConfig;

    public static String getVersion() {
        return MEDIAPLAYER_VER;
    }

    public KTTV_SDKMgrInstance() {
        mKttvProxyFactory = null;
        mKttvAdConfig = null;
    }

    @Override
    public KTTV_IProxyFactory getProxyFactory() {
        if (mKttvProxyFactory == null) {
            ITVKProxyFactory proxyFactory = TVKSDKMgr.getProxyFactory();
            if (proxyFactory != null) {
                mKttvProxyFactory = new ProxyFactoryWrapper(proxyFactory);
            }
        }
        return mKttvProxyFactory;
    }

    @Override
    public KTTV_IAdConfig getAdConfig() {
        if (mKttvAdConfig == null) {
            IAdConfig adConfig = AdManager.getAdConfig();
            if (adConfig != null) {
                mKttvAdConfig = new AdConfigWrapper(adConfig);
            }
        }
        return mKttvAdConfig;
    }

    @Override
    public boolean isSupportPlaySpeed() {
        // Answered by the shared CommonFunctionCfg, not by either wrapper.
        return CommonFunctionCfg.isSupportPlaySpeed();
    }
}
