package com.tencent.ktsdk.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IMediaPlayer;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_PlayerVideoInfo;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_UserInfo;
import com.tencent.ktsdk.vipcharge.LoginExpireCheck;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.api.TVKTencentDownloadProxy;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;
import testsupport.PlayerFixture;
import testsupport.SdkFixture;

/**
 * Errors, the retry and step-down after a player error, the preview's charge prompt, and a
 * DRM video whose licence is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackErrorsTest {

    private static KTTV_PlayerVideoInfo video(String vid) {
        KTTV_PlayerVideoInfo video = new KTTV_PlayerVideoInfo();
        video.setVid(vid);
        return video;
    }

    /**
     * The device's platform player fails on the hd stream (a network error 1.5 s in); the system
     * player takes errors as a surface change's for 1 s after it is given its surface, so the
     * caller awaits what follows the error with awaitOnMainLooper, whose clock keeps behind real time.
     */
    private static void playFailingHd(PlayerFixture fixture, KTTV_PlayerVideoInfo video) throws Exception {
        // The system player is handed this proxy URL with the definition appended. The shadow
        // looks media up by exact data source, so each definition needs its own entry.
        String play = LocalServer.start().url("/media/play?vid=k0030sample&defn=");
        // The arguments are 2000 ms long and 0 ms preparation delay. The error is scheduled at
        // 1500 ms into the stream.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(2000, 0);
        failing.scheduleErrorAtOffset(1500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play + "hd"), failing);
        // The sd stream plays without error, so a step-down to it can succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play + "sd"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        fixture.player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video, "hd", 0, 0);
        fixture.await("prepared");
        fixture.player.start();
    }

    @Test
    public void errorsRetryAndStepDown() throws Exception {
        PlayerFixture fixture = new PlayerFixture();
        KTTV_IMediaPlayer player = fixture.player;
        // Kept to restore in the finally block, and after the failed-request case, so later opens
        // reach the video-info service again.
        String hosts = TVKTencentDownloadProxy.getHostConfig();
        // A vu login counts as signed in, so the 101 error below starts the login check.
        CommonShellAPI.setValueForKey("kt_login", "vu");
        // Stops any check left from earlier, so isRunning reflects this test alone.
        LoginExpireCheck.StopLoginExpireCheck();
        fixture.authorize();
        try {
            fixture.giveSurface();
            // An unknown vid: the service answers "f", which the parser cannot play (200.111010).
            player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video("k0030nosuch"), "hd", 0, 0);
            fixture.await("error 50200 111010");
            // A parse error (model 50200) does not start the login check.
            assertFalse(LoginExpireCheck.isRunning());

            // A failed request (no video-info service at that address: 404) is the proxy's 101
            // error, one of the models after which a signed-in user's login is checked again.
            TVKTencentDownloadProxy.setHostConfig(new JSONObject(hosts)
                    .put("vinfo", LocalServer.start().url("/nosuch")).toString());
            player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video("k0030sample"), "hd", 0, 0);
            fixture.await("error 50101 1401");
            assertTrue(LoginExpireCheck.isRunning());
            // The check runs every 5000 ms.
            assertEquals(5000, LoginExpireCheck.getInterval());
            TVKTencentDownloadProxy.setHostConfig(hosts);

            // A file that is no media (the video's subtitle file) fails to open: the engine's open
            // failed (53), which its adapter reports as 112112.
            player.openMediaPlayerByUrl(fixture.context, LocalServer.start().url("/media/k0030sample_ch.srt"), 0, 0);
            fixture.await("error 50200 53");

            // The system player (first by the config) fails: the engine retries the same stream.
            TVKMediaPlayerConfig.PlayerConfig.vod_player.setValue("system");
            playFailingHd(fixture, video("k0030sample"));
            // The system player's callbacks go through the main looper, so the retry (info 29) is
            // awaited by running that looper.
            fixture.awaitOnMainLooper("info 29");
            fixture.await("info 23");
            assertTrue(player.isPlaying());
            player.stop();

            // With only the system player allowed, the definition steps down to sd and plays.
            KTTV_PlayerVideoInfo forced = video("k0030sample");
            // Both system-player cases need this method's media entries. Only the step-down is
            // different, shown by info 40.
            forced.addConfigMap("player_forcetype", "1");
            playFailingHd(fixture, forced);
            fixture.awaitOnMainLooper("info 40");
            fixture.await("prepared");
            assertEquals("sd", fixture.netVideoInfo.getCurDefinition().getmDefn());
            player.stop();
            player.release();
        } finally {
            TVKTencentDownloadProxy.setHostConfig(hosts);
            TVKMediaPlayerConfig.PlayerConfig.vod_player.setValue("self");
            LoginExpireCheck.StopLoginExpireCheck();
            fixture.restoreLicence();
        }
    }

    @Test
    public void previewPromptsCharge() throws Exception {
        PlayerFixture fixture = new PlayerFixture();
        // Records the charge prompts so "vip charge" can be awaited.
        fixture.recordPrompts();
        KTTV_IMediaPlayer player = fixture.player;
        fixture.authorize();
        try {
            fixture.giveSurface();
            // A paid video (st 8) with a 1 s preview: playback stops there, then the prompt.
            player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video("k0030preview"), "hd", 0, 0);
            fixture.await("prepared");
            player.start();
            // The preview ends as a completion, and the prompt comes after it.
            fixture.await("completed");
            fixture.await("vip charge");
            assertFalse(player.isPlaying());

            // A VIP definition (exem 3) with no preview time prompts as soon as the info comes.
            player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video("k0030preview"), "fhd", 0, 0);
            fixture.await("video info Preview clip");
            fixture.await("vip charge");
            player.release();
        } finally {
            fixture.restoreLicence();
        }
    }

    @Test
    public void drmVideoRefused() throws Exception {
        PlayerFixture fixture = new PlayerFixture();
        LocalServer server = LocalServer.start();
        fixture.authorize();
        try {
            fixture.giveSurface();
            // A TV whose hardware decoder the engine plays the DRM video on (forced: the system
            // player has no ChinaDRM).
            PlayerFixture.addHardwareAvcDecoder();
            KTTV_PlayerVideoInfo drm = video("k0030drm");
            drm.addConfigMap("player_forcetype", "2");
            // Only requests made after this point are searched, so an earlier test's licence
            // request cannot satisfy the check.
            int before = server.getRequests().size();
            // A ChinaDRM video (drm 2): its playlist's key tag opens the engine's DRM session, whose
            // request the ChinaDRM licence server refuses; the engine stops with 112204.
            fixture.player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), drm, "hd", 0, 0);
            fixture.await("error 50200 112204");
            assertTrue(server.getRequests().subList(before, server.getRequests().size())
                    .contains("POST /chinadrm/?contentid=k0030drm"));
            fixture.player.release();
        } finally {
            ShadowMediaCodecList.reset();
            fixture.restoreLicence();
        }
    }

    @Test
    public void loginCheckFollowsTheErrorModel() throws Exception {
        SdkFixture.shell();
        // A one-slot array, so the lambda below can hand out the listener the wrapper registers.
        final ITVKMediaPlayer.OnErrorListener[] core = new ITVKMediaPlayer.OnErrorListener[1];
        ITVKMediaPlayer tvk = (ITVKMediaPlayer) Proxy.newProxyInstance(ITVKMediaPlayer.class.getClassLoader(),
                new Class<?>[] {ITVKMediaPlayer.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setOnErrorListener")) {
                        core[0] = (ITVKMediaPlayer.OnErrorListener) args[0];
                    }
                    return null;
                });
        final List<Integer> heard = new ArrayList<>();
        // The app's listener records each model the wrapper forwards.
        new KTTVMediaPlayerWrapper(tvk).setOnErrorListener((mp, model, what, extra, detail, info) -> heard.add(model));
        LoginExpireCheck.StopLoginExpireCheck();
        try {
            // Signed out, no model starts the check; signed in, only the four login models do.
            core[0].onError(null, 50111, 0, 0, "", null);
            assertFalse(LoginExpireCheck.isRunning());
            CommonShellAPI.setValueForKey("kt_login", "qq");
            for (int model : new int[] {50104, 50111, 50131, 50151}) {
                core[0].onError(null, model, 0, 0, "", null);
                // Of the four models, only 50104 leaves the check off.
                assertEquals(model != 50104, LoginExpireCheck.isRunning());
                // Stopped after each model, so the next assertion sees only that model's effect.
                LoginExpireCheck.StopLoginExpireCheck();
            }
            // Every error reaches the app, whether or not it started the check, including the
            // signed-out one.
            assertEquals(Arrays.asList(50111, 50104, 50111, 50131, 50151), heard);
        } finally {
            LoginExpireCheck.StopLoginExpireCheck();
        }
    }
}
