/*
 * Checks the SDK manager's two entry points under Robolectric. The proxy factory and the
 * play-speed flag depend on whether the SDK has been initialised and on a shell key. The ad
 * config's installed handler is reached through the ad library's AppAdConfig singleton, not
 * through the wrapper.
 */
package com.tencent.ktsdk.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IAdConfig;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IProxyFactory;
import com.tencent.qqlive.multimedia.TVKSDKMgr;
import com.tencent.tads.main.AppAdConfig;
import com.tencent.tads.view.TadServiceHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import testsupport.SdkFixture;

@RunWith(RobolectricTestRunner.class)
public class KTTV_SDKMgrInstanceTest {

    @Test
    public void sdkManagerHandsOutTheFactoryOnceTheSdkIsUp() throws Exception {
        // Clearing the static factory first makes the null check hold even when an earlier test in
        // the same process has already initialised the SDK.
        SdkFixture.setStatic(TVKSDKMgr.class, "proxyFactory", null);
        KTTV_SDKMgrInstance sdkMgr = new KTTV_SDKMgrInstance();
        assertNull(sdkMgr.getProxyFactory());

        SdkFixture.initSdk();
        KTTV_IProxyFactory factory = sdkMgr.getProxyFactory();
        assertTrue(factory instanceof ProxyFactoryWrapper);
        // The test requires the very same wrapper instance on a second call, not a fresh wrapper
        // each time.
        assertSame(factory, sdkMgr.getProxyFactory());

        assertFalse(sdkMgr.isSupportPlaySpeed());
        // The flag is not fixed when the manager is built: setting this shell key to "1" flips the
        // answer on the same manager.
        CommonShellAPI.setValueForKey("support_play_speed", "1");
        assertTrue(sdkMgr.isSupportPlaySpeed());
    }

    @Test
    public void adServiceHandlerAsksTheShellForQrCodesAndForwardsStatus() throws Exception {
        SdkFixture.initSdk();
        KTTV_IAdConfig adConfig = new KTTV_SDKMgrInstance().getAdConfig();
        assertTrue(adConfig instanceof AdConfigWrapper);
        assertFalse(adConfig.isPlayingAd());

        final List<String> statuses = new ArrayList<>();
        adConfig.setAdServiceHandler(new KTTV_IAdConfig.KTTV_IAdTadServiceHandler() {
            @Override
            public void onTadStatusUpdate(String action) {
                statuses.add(action);
            }
        });
        // The handler is fetched from the ad library's singleton, so setAdServiceHandler must have
        // installed an adapter there that calls back into the app's handler.
        TadServiceHandler handler = AppAdConfig.getInstance().getAdServiceHandler();
        assertNotNull(handler.generateQRCode(200, 200, 1, "http://127.0.0.1/pay?vid=abc"));
        handler.onTadStatusUpdate("ad_closed");
        // The list prints as "[ad_closed]" only if the action was forwarded exactly once and
        // unchanged.
        assertEquals("[ad_closed]", statuses.toString());
    }
}
