/*
 * Checks that PlayerInitMng.initPlayerSdk carries the shell's settings into the player SDK's
 * static state: the host config, proxy, debug flag, QUA, device model, OTT flag, player config, ad
 * config and P2P memory. Each test first sets up shell values through SdkFixture and
 * CommonShellAPI, then calls initPlayerSdk, then reads the results back from TVKCommParams,
 * TVKSDKMgr, TVKTencentDownloadProxy and AdManager. Further tests check that init fails without an
 * app key or a context and can then be retried. They also check how SDK logs and log reports reach
 * the shell, and that DNS lookups go through the registered resolver. Tests that change shared
 * settings, such as use_ratio, the proxy, the resolver or the licence, put them back before they
 * end.
 */
package com.tencent.ktsdk.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.tencent.ktsdk.common.common.CommonLicenseHostMng;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_PlayerVideoInfo;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_UserInfo;
import com.tencent.ktsdk.report.EventReporter;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.api.TVKTencentDownloadProxy;
import com.tencent.qqlive.multimedia.TVKSDKMgr;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.wrapper.AuthWrapper;
import com.tencent.qqlivetv.DnsResolver;
import com.tencent.qqlivetv.DnsResolverRegistry;
import com.tencent.tads.main.AdManager;
import com.tencent.tads.main.AppAdConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.LocalServer;
import testsupport.PlayerFixture;
import testsupport.SdkFixture;

@RunWith(RobolectricTestRunner.class)
public class PlayerInitMngTest {

    @Test
    public void initHandsTheShellValuesToTheSdk() throws Exception {
        // The returned local server is the source of the licence URL and host config that the
        // assertions below expect the SDK to have adopted.
        LocalServer server = SdkFixture.shell();
        UniSDKShell.setDebug(true);
        UniSDKShell.setPT("pt-1");
        UniSDKShell.setChannel("ch-9");
        CommonShellAPI.setValueForKey("http_proxy", "127.0.0.1:8118");
        CommonShellAPI.setOttFlag(5);
        CommonShellAPI.setValueForKey("p2p_sdk_memory", "120");
        // A JSON map under player_config, whose keys name entries of
        // TVKMediaPlayerConfig.PlayerConfig.
        CommonShellAPI.setValueForKey("play_control_param",
                "{\"player_config\":{\"enable_dolby_preview\":true,\"use_ratio\":false}}");

        // A true result means the init completed.
        assertTrue(PlayerInitMng.initPlayerSdk());

        assertEquals(server.url("/license"), TVKCommParams.getHostConfigValue("license"));
        assertEquals(server.hostConfig(), TVKTencentDownloadProxy.getHostConfig());
        assertTrue(TVKSDKMgr.isDebugEnable());
        assertEquals("127.0.0.1", TVKCommParams.getProxyIp());
        assertEquals(8118, TVKCommParams.getProxyPort());
        assertTrue(TVKCommParams.getQua().contains("VN=" + KTTV_SDKMgrInstance.getVersion()));
        // The sub-model is Build.MODEL, DEVICE and BOARD joined by underscores, then URL-encoded
        // as UTF-8.
        assertEquals(URLEncoder.encode(Build.MODEL + "_" + Build.DEVICE + "_" + Build.BOARD, "utf-8"),
                TVKCommParams.getSubModel());
        assertEquals(5, TVKCommParams.getOttFlag());
        assertEquals("test-guid", TVKCommParams.getStaGuid());
        // Dolby preview is forced off whatever the shell says; the other items pass through.
        assertFalse(TVKMediaPlayerConfig.PlayerConfig.enable_dolby_preview.getValue());
        assertFalse(TVKMediaPlayerConfig.PlayerConfig.use_ratio.getValue());
        assertEquals(LocalServer.PLATFORM, CommonShellAPI.getPlatform());
        assertEquals(120, TVKTencentDownloadProxy.getMaxUseMemory());

        AdManager.Config adConfig = (AdManager.Config) AdManager.getAdConfig();
        assertEquals("pt-1", adConfig.appChannel);
        assertEquals("ch-9", adConfig.tvChid);
        // The ad config's mid must be exactly 32 characters long.
        assertEquals(32, adConfig.mid.length());
        assertTrue(adConfig.showAdLog && adConfig.useMma && adConfig.initialized);
        assertEquals(1, adConfig.openLandingPageWay);
        assertTrue(AdManager.getInstance().isStarted());
        assertFalse(AppAdConfig.getInstance().isEnableVipCountdown());

        // The SDK's licence check asks the local licence host, which refuses.
        for (int i = 0; i < 50 && AuthWrapper.getState() == AuthWrapper.STATE_CHECKING; i++) {
            // Polls at most 50 times at 100 ms, so about five seconds, and stops as soon as the
            // state leaves STATE_CHECKING.
            Thread.sleep(100);
        }
        assertEquals(AuthWrapper.STATE_REFUSED, AuthWrapper.getState());
        assertTrue(server.getRequests().toString().contains("/license?appkey=" + SdkFixture.APP_KEY));
        // Puts use_ratio back to true and the proxy back to none, undoing this test's changes to
        // the SDK's static config.
        TVKMediaPlayerConfig.PlayerConfig.use_ratio.setValue(true);
        TVKSDKMgr.setProxy(null, 0);
    }

    @Test
    public void initFailsWithoutAppKeyOrContextAndRetries() throws Exception {
        SdkFixture.shell();
        Context context = RuntimeEnvironment.getApplication();
        // An empty app key makes init return false.
        UniSDKShell.init(context, "", SdkFixture.LICENSE);
        assertFalse(PlayerInitMng.initPlayerSdk());
        // A null context also makes init return false.
        UniSDKShell.init(null, SdkFixture.APP_KEY, SdkFixture.LICENSE);
        assertFalse(PlayerInitMng.initPlayerSdk());

        // With both values valid, init succeeds, so the earlier failures do not block a later
        // attempt.
        UniSDKShell.init(context, SdkFixture.APP_KEY, SdkFixture.LICENSE);
        assertTrue(PlayerInitMng.initPlayerSdk());
        // Once done, a second call returns at once and applies nothing again.
        CommonLicenseHostMng.setPlayerHostConfig(SdkFixture.LICENSE, "{\"platform\":\"1\"}");
        assertTrue(PlayerInitMng.initPlayerSdk());
        // The platform is still the one the first init took from the local server, not the "1"
        // stored just before the second call.
        assertEquals(LocalServer.PLATFORM, TVKSDKMgr.getPlatform());
    }

    @Test
    public void p2pMemoryComesFromTheSdkKeyThenTheGeneralKeyThenTheDeviceTier() throws Exception {
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Each pair is total RAM in MB and the expected proxy memory when no key is set. For
        // example, 400 MB gives 30, 600 or 900 MB gives 80, and 1024 MB or more gives 100.
        long[][] tiers = {{400, 30}, {600, 80}, {900, 80}, {1024, 100}, {4096, 100}};
        for (long[] tier : tiers) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            // Converts MB to bytes, so 400 becomes 419,430,400.
            info.totalMem = tier[0] * 1024 * 1024;
            Shadows.shadowOf(manager).setMemoryInfo(info);
            // A fresh shell before each init makes initPlayerSdk work out the memory again for the
            // new tier.
            SdkFixture.shell();
            assertTrue(PlayerInitMng.initPlayerSdk());
            assertEquals("memory " + tier[0] + "MB", tier[1], TVKTencentDownloadProxy.getMaxUseMemory());
        }
        SdkFixture.shell();
        // With only the general p2p_max_memory key set, its value of 64 is used over the device
        // tier.
        CommonShellAPI.setValueForKey("p2p_max_memory", "64");
        assertTrue(PlayerInitMng.initPlayerSdk());
        assertEquals(64, TVKTencentDownloadProxy.getMaxUseMemory());
        SdkFixture.shell();
        CommonShellAPI.setValueForKey("p2p_max_memory", "64");
        // When both keys are present, p2p_sdk_memory (48) takes precedence over p2p_max_memory
        // (64).
        CommonShellAPI.setValueForKey("p2p_sdk_memory", "48");
        assertTrue(PlayerInitMng.initPlayerSdk());
        assertEquals(48, TVKTencentDownloadProxy.getMaxUseMemory());
    }

    @Test
    public void sdkLogsAndLogReportsReachTheShell() throws Exception {
        SdkFixture.initSdk();
        Logger.info("LogRoutingTest", "hello from the sdk");
        assertTrue(TVCommonLog.getLines().contains("I/LogRoutingTest: hello from the sdk"));

        int checks = CommonShellAPI.getSpeedCheckCount();
        Map<String, String> report = new HashMap<>();
        report.put("trigger_check_speed", "1");
        // A report with trigger_check_speed set to "1" raises the shell's speed-check count by
        // exactly one and is uploaded as the whole map.
        AuthWrapper.reportLog(report);
        assertEquals(checks + 1, CommonShellAPI.getSpeedCheckCount());
        List<Map<String, String>> uploads = CommonShellAPI.getUploadedLogs();
        assertEquals(report, uploads.get(uploads.size() - 1));

        StringBuilder longText = new StringBuilder();
        // Builds a 150-character string of the digits 0 to 9 repeated, long enough to be cut.
        for (int i = 0; i < 150; i++) {
            longText.append(i % 10);
        }
        report = new HashMap<>();
        report.put("invalid_vinfo_request", "vid=abc");
        report.put("invalid_vinfo_exception", longText.toString());
        AuthWrapper.reportLog(report);
        List<String> events = EventReporter.getEvents();
        // An invalid video-info report becomes one event line, with the exception text cut to its
        // first 100 characters.
        assertEquals("4|PlayerSDK|10000|1|req=vid=abc,except=" + longText.substring(0, 100),
                events.get(events.size() - 1));
        // Unlike the speed-check report, this report adds no log upload.
        assertEquals(uploads.size(), CommonShellAPI.getUploadedLogs().size());
    }

    @Test
    public void dnsLooksUpThroughTheRegisteredResolver() throws Exception {
        // The app's registered resolver, which notes each name it is asked.
        final DnsResolver appResolver = DnsResolverRegistry.get();
        final List<String> asked = new CopyOnWriteArrayList<>();
        // The wrapper records each host it is asked about and then hands the lookup to the app's
        // own resolver, so resolution still works.
        DnsResolverRegistry.register(host -> {
            asked.add(host);
            return appResolver.resolve(host);
        });
        PlayerFixture fixture = new PlayerFixture();
        fixture.authorize();
        try {
            // During a play the download proxy resolves the video-info host through it.
            KTTV_PlayerVideoInfo video = new KTTV_PlayerVideoInfo();
            video.setVid("k0030sample");
            fixture.player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video, "hd", 0, 0);
            fixture.await("video info Sample clip");
            assertTrue(asked.contains("127.0.0.1"));
            // The SDK's resolver returns null for a name that cannot be resolved.
            assertNull(TVKSDKMgr.getDnsResolver().lookup("no-such-host.invalid"));
            fixture.player.release();
        } finally {
            // Restores the app's resolver and the licence state even when an assertion above
            // fails.
            DnsResolverRegistry.register(appResolver);
            fixture.restoreLicence();
        }
    }
}
