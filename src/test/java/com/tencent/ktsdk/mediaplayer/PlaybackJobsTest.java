/*
 * Drives the KTTV player end to end against a local HTTP server. The tests open by vid, by URL and
 * by file descriptor, play live with time-shift seeks, run the transport calls, switch definition,
 * audio track and subtitle, pass logins through, pick the system player and refuse calls the state
 * does not allow. Each test gets a fresh fixture in setUp and releases the player in tearDown. The
 * fixture records callbacks as strings such as "prepared" or "size 64 36" that await blocks on,
 * and the server logs every request so lastRequest can check what the video-info call carried.
 * Surfaces are given explicitly, because prepared is held back until the view has one.
 */
package com.tencent.ktsdk.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaPlayer;
import android.os.ParcelFileDescriptor;
import android.util.LruCache;

import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IMediaPlayer;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_PlayerVideoInfo;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_UserInfo;
import com.tencent.ktsdk.report.IRSIVTDataReport;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.BitmapCache;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;
import testsupport.Mp4Fixture;
import testsupport.PlayerFixture;

/**
 * The playback jobs as a TV app drives them: the KTTV player from the SDK manager's factory, on
 * the local servers and the engine stand-in. Each test plays behind the licence check: the
 * fixture's authorize() sets AuthWrapper's state by the test's own reflection (restored after).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    /**
     * Built anew for each test in setUp; it holds the player, the context, the recorded callbacks
     * and the last net video info.
     */
    private PlayerFixture fixture;
    private KTTV_IMediaPlayer player;
    /**
     * Its request log is searched from the end by lastRequest, so only the newest matching request
     * counts.
     */
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Recording is turned on before any open, so no callback of the test is missed.
        fixture = new PlayerFixture();
        fixture.recordPlayback();
        fixture.authorize();
        player = fixture.player;
        server = LocalServer.start();
    }

    @After
    public void tearDown() throws Exception {
        // The player is released first, so any playback still running ends before the licence
        // state is put back.
        player.release();
        fixture.restoreLicence();
        // The catalogue's logo stays in the process's logo cache under its id: drop it.
        Field cache = BitmapCache.class.getDeclaredField("cache");
        // The cache field is read by reflection, so access checks are lifted before the get.
        cache.setAccessible(true);
        ((LruCache<?, ?>) cache.get(BitmapCache.getInstance())).evictAll();
    }

    /** The last request that reached the path, decoded. */
    private String lastRequest(String path) throws Exception {
        // The scan runs backwards, so a path requested several times yields its latest request.
        // The match is a prefix on "GET " plus the path, so a longer path that starts with it also
        // matches.
        List<String> requests = server.getRequests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).startsWith("GET " + path)) {
                // Decoding lets callers compare parameters and cookie values in their plain form.
                return URLDecoder.decode(requests.get(i), "UTF-8");
            }
        }
        // With no matching request the result is empty, so the callers' contains checks fail
        // rather than throw.
        return "";
    }

    /** Opens the catalogue video in sd in its HLS form (dtype 3), as the switches need it, and starts it. */
    private KTTV_PlayerVideoInfo playHls() throws Exception {
        fixture.giveSurface();
        KTTV_PlayerVideoInfo video = video("k0030sample");
        video.addExtraRequestParamsMap("dtype", "3");
        player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video, "sd", 0, 0);
        fixture.await("prepared");
        player.start();
        // 64 by 36 is the sd stream's size; waiting for it means sd is actually rendering before
        // any switch is made.
        fixture.await("size 64 36");
        return video;
    }

    private static KTTV_PlayerVideoInfo video(String vid) {
        KTTV_PlayerVideoInfo video = new KTTV_PlayerVideoInfo();
        video.setVid(vid);
        return video;
    }

    @Test
    public void opensVideoByVid() throws Exception {
        // The shell values are picked up by the open. The video-info request checked below shows
        // them as main_login=wx, the VU cookie and hdcp=1.
        CommonShellAPI.setValueForKey("kt_login", "wx");
        CommonShellAPI.setValueForKey("vuserid", "1001");
        CommonShellAPI.setValueForKey("vusession", "s1");
        CommonShellAPI.setValueForKey("is_support_hdcp", "1");
        // The report count is taken before the open, so the start and stop reports can be indexed
        // from here whatever earlier tests left behind.
        int reports = IRSIVTDataReport.getInstance().getReports().size();
        KTTV_PlayerVideoInfo video = video("k0030sample");
        video.setCid("c001");
        player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video, "hd", 0, 0);
        fixture.await("video info Sample clip");
        assertEquals("hd", fixture.netVideoInfo.getCurDefinition().getmDefn());
        fixture.await("preparing");
        // The view has no surface yet: prepared waits for it.
        Thread.sleep(300);
        assertFalse(fixture.calls.contains("prepared"));
        fixture.giveSurface();
        fixture.await("prepared");
        // 2000 ms is the catalogue clip's duration, already known at prepared.
        assertEquals(2000, player.getDuration());
        String request = lastRequest("/getvinfo");
        // Each parameter is asserted on its own, with the whole request as the failure message.
        // The openid, appid and access_token cookie fields must be present even though they are
        // empty here.
        for (String param : new String[]{"vid=k0030sample", "cid=c001", "defn=hd", "defnsrc=3", "incver=0", "hdcp=1",
                "spptype=4,5,6,7,8,9,10,11,12", "defnpayver=7", "fhdswitch=0",
                "Cookie: vuserid=1001;vusession=s1;main_login=wx;openid=;appid=;access_token="}) {
            assertTrue(request, request.contains(param));
        }

        player.start();
        // The engine player, the strategy's first choice, tells the size and shows the first
        // frame; the position moves on.
        fixture.await("size 128 72");
        fixture.await("info 23");
        assertTrue(player.isPlaying());
        // Polls up to 250 times with 20 ms sleeps, about 5 s in all, for the position to leave 0
        // while the test sleeps.
        for (int i = 0; i < 250 && player.getCurrentPosition() == 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(player.getCurrentPosition() > 0);
        fixture.await("completed");
        player.stop();
        List<String> irs = IRSIVTDataReport.getInstance().getReports();
        // The report fields are action, vid, cid, position and the open's start position. Here
        // start is at 0 with start 0, and stop is at 2000 after the clip completed.
        assertEquals("start|k0030sample|c001|0|0", irs.get(reports));
        assertEquals("stop|k0030sample|c001|2000|0", irs.get(reports + 1));
    }

    @Test
    public void opensByUrlAndFileDescriptor() throws Exception {
        fixture.giveSurface();
        player.openMediaPlayerByUrl(fixture.context, server.url("/media/k0030sample_hd.mp4"), 0, 0);
        fixture.await("prepared");
        player.start();
        fixture.await("info 23");
        assertTrue(player.isPlaying());
        player.stop();

        // With the app's infos the wrapper keeps the video for its IRS reports.
        int reports = IRSIVTDataReport.getInstance().getReports().size();
        // 500 is the start position: it shows up both as the report's last field and as a position
        // of at least 500. The cid field is empty because this video info sets none.
        player.openMediaPlayerByUrl(fixture.context, server.url("/media/k0030sample_sd.mp4"), 500, 0,
                new KTTV_UserInfo(), video("k0030sample"));
        fixture.await("prepared");
        player.start();
        fixture.await("size 64 36");
        assertEquals("start|k0030sample||0|500", IRSIVTDataReport.getInstance().getReports().get(reports));
        assertTrue(player.getCurrentPosition() >= 500);
        player.stop();

        // The player takes the descriptor over: the engine reads the file through it.
        ITVKMediaPlayer tvk = ((KTTVMediaPlayerWrapper) player).tvkPlayer;
        tvk.openMediaPlayerByPfd(fixture.context, ParcelFileDescriptor.open(
                new File(server.getDataDir(), "media/k0030sample_hd.mp4"), ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        fixture.await("prepared");
        assertEquals(2000, player.getDuration());
        player.start();
        fixture.await("size 128 72");
        assertTrue(player.isPlaying());
        player.stop();

        // The train LAN's play mode hands the URL to the download proxy, which plays it.
        KTTV_PlayerVideoInfo lan = video("k0030sample");
        lan.addConfigMap("playmode", "gaotie_LAN");
        player.openMediaPlayerByUrl(fixture.context, server.url("/media/k0030sample_hd.mp4"), 0, 0, new KTTV_UserInfo(), lan);
        fixture.await("prepared");
        player.start();
        fixture.await("info 23");
        player.stop();
    }

    @Test
    public void playsLiveAndSeeksBack() throws Exception {
        fixture.giveSurface();
        KTTV_PlayerVideoInfo channel = video("100001");
        // Play type 1 sends the open to the live-info service, whose request carries the live
        // defnpayver 3.
        channel.setPlayType(1);
        player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), channel, "hd", 0, 0);
        fixture.await("video info Sample channel");
        fixture.await("prepared");
        assertTrue(lastRequest("/getlivevinfo").contains("defnpayver=3"));
        player.start();
        fixture.await("info 23");
        assertTrue(player.isPlaying());

        // The first seek back asks the live-info service for the time, later ones ask the stream.
        long time = System.currentTimeMillis() / 1000 - 60;
        player.seekForLive(time);
        fixture.await("prepared");
        assertTrue(lastRequest("/getlivevinfo").contains("playbacktime=" + time));
        player.start();
        fixture.await("info 23");
        player.seekForLive(time + 30);
        fixture.await("prepared");
        // The second seek goes to the playlist URL directly, with cnlid and the absolute time 30 s
        // later, and not through the live-info service.
        assertTrue(lastRequest("/media/k0030sample_hd.m3u8").endsWith("?cnlid=100001&wsStreamTimeABS=" + (time + 30)));
        player.start();
        fixture.await("info 23");
        assertTrue(player.isPlaying());
        // -1 goes back to the live edge through the live-info service.
        player.seekForLive(-1);
        fixture.await("prepared");
        // With no playbacktime in the newest live-info request, the -1 seek is shown to have asked
        // for the edge.
        assertFalse(lastRequest("/getlivevinfo").contains("playbacktime"));
        player.stop();
    }

    @Test
    public void transportCallsMoveTheStates() throws Exception {
        fixture.giveSurface();
        player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video("k0030sample"), "sd", 0, 0);
        fixture.await("video info Sample clip");
        fixture.await("preparing");
        fixture.await("prepared");
        player.start();
        fixture.await("info 23");
        assertTrue(player.isPlaying());
        player.pause();
        assertTrue(player.isPausing());
        // The position staying the same across a 200 ms sleep shows that pause really froze
        // playback, not just the state flag.
        long paused = player.getCurrentPosition();
        Thread.sleep(200);
        assertEquals(paused, player.getCurrentPosition());
        player.start();
        assertTrue(player.isPlaying());
        // onClickPause must lead to the same pausing state as pause, and start must resume from
        // it.
        player.onClickPause();
        assertTrue(player.isPausing());
        player.start();

        player.seekTo(1500);
        fixture.await("seek done");
        assertTrue(player.getCurrentPosition() >= 1500);
        ITVKMediaPlayer tvk = ((KTTVMediaPlayerWrapper) player).tvkPlayer;
        // The accurate seek back to 300 must land below the earlier 1500, showing that backward
        // seeks work. The fast variant then goes forward to at least 1000.
        tvk.seekToAccuratePos(300);
        fixture.await("seek done");
        assertTrue(player.getCurrentPosition() < 1500);
        tvk.seekToAccuratePosFast(1000);
        fixture.await("seek done");
        assertTrue(player.getCurrentPosition() >= 1000);
        player.stop();
        assertFalse(player.isPlaying());
        // After stop, the position reads 0 again.
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void switchesDefinitionAudioTrackAndSubtitle() throws Exception {
        KTTV_PlayerVideoInfo video = playHls();

        // A switch reopens the video at its position in the new definition; the app starts it.
        player.switchDefinition("hd");
        // A plain switch goes through a fresh video-info request, which is marked defnsrc=2, and a
        // new prepared.
        fixture.await("info 46");
        fixture.await("video info Sample clip");
        fixture.await("prepared");
        assertEquals("hd", fixture.netVideoInfo.getCurDefinition().getmDefn());
        assertTrue(lastRequest("/getvinfo").contains("defnsrc=2"));
        player.start();
        fixture.await("size 128 72");
        // The overload that takes user and video info switches back the same way and ends in
        // prepared with sd as the current definition.
        player.switchDefinition(new KTTV_UserInfo(), video, "sd");
        fixture.await("prepared");
        assertEquals("sd", fixture.netVideoInfo.getCurDefinition().getmDefn());

        ITVKMediaPlayer tvk = ((KTTVMediaPlayerWrapper) player).tvkPlayer;
        // The audio-track switch refetches video info with track=en and prepares again.
        tvk.switchAudioTrack("en");
        fixture.await("info 59");
        fixture.await("info 60");
        fixture.await("prepared");
        assertTrue(lastRequest("/getvinfo").contains("track=en"));

        tvk.switchSubtitle("ch");
        fixture.await("info 64");
        assertEquals("ch", tvk.getCurNetVideoInfo().getCurSubtitle().getmLang());
        // An empty language turns the subtitle off, leaving no current subtitle.
        tvk.switchSubtitle("");
        assertEquals(null, tvk.getCurNetVideoInfo().getCurSubtitle());
        player.stop();
    }

    /** The video-info request of an open (played to prepared, then stopped) with these shell values. */
    private String requestWithShellValues(String definition, String... keysAndValues) throws Exception {
        // keysAndValues holds key and value pairs, stepped through two at a time.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            CommonShellAPI.setValueForKey(keysAndValues[i], keysAndValues[i + 1]);
        }
        player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video("k0030sample"), definition, 0, 0);
        fixture.await("prepared");
        // Stopping after prepared frees the player for the next open, since an open while another
        // is under way is refused.
        player.stop();
        return lastRequest("/getvinfo");
    }

    @Test
    public void qqAndVuLoginsReachTheVideoInfoRequest() throws Exception {
        fixture.giveSurface();
        // QQ: the open API's account, no cookie; "" asks for the video's default definition.
        String request = requestWithShellValues("", "kt_login", "qq", "open_id", "o1", "access_token", "t1");
        assertTrue(request, request.contains("openid=o1") && request.contains("access_token=t1")
                && request.contains("pf=qzone") && request.contains("defnsrc=1") && !request.contains("Cookie"));
        // Any other login: the VU cookie.
        request = requestWithShellValues("sd", "kt_login", "", "vuserid", "1002", "vusession", "s2");
        // endsWith pins the VU cookie as the request's last line, and main_login reads vu when the
        // login key is empty.
        assertTrue(request, request.endsWith("Cookie: vuserid=1002;vusession=s2;main_login=vu") && !request.contains("openid"));
    }

    @Test
    public void strategyPicksTheSystemPlayerWhereForced() throws Exception {
        fixture.giveSurface();
        // The device's media framework is told the media at the proxy's URL, as it would find it.
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(2000, 0);
        // A rendering-start event is scheduled 40 ms into playback of the shadow media.
        media.scheduleInfoAtOffset(40, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // The key must equal, vid and defn included, the proxy URL the strategy hands the system
        // player; otherwise the shadow player has no media info for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/media/play?vid=k0030sample&defn=hd")), media);
        KTTV_PlayerVideoInfo video = video("k0030sample");
        // player_forcetype 1 forces the system player, and dtype 3 asks for the HLS form.
        video.addConfigMap("player_forcetype", "1");
        video.addExtraRequestParamsMap("dtype", "3");
        player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video, "hd", 0, 0);
        // Robolectric's player has no size: it is the video info's.
        fixture.awaitOnMainLooper("size 128 72");
        fixture.awaitOnMainLooper("prepared");
        player.start();
        fixture.awaitOnMainLooper("info 23");
        assertTrue(player.isPlaying());
        for (int i = 0; i < 250 && player.getCurrentPosition() == 0; i++) {
            // The main looper's clock moves 40 ms each round alongside the sleep, because the
            // shadow player's position follows that clock and not real time.
            ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
            Thread.sleep(40);
        }
        assertTrue(player.getCurrentPosition() > 0);
        fixture.awaitOnMainLooper("completed");
        player.stop();
    }

    @Test
    public void seamlessDefinitionSwitchKeepsThePlayer() throws Exception {
        // The config flag is global, so it is set back in finally for the tests that follow.
        TVKMediaPlayerConfig.PlayerConfig.is_use_new_def_switch.setValue(true);
        try {
            playHls();
            // Playing for 300 ms first gives a position that the switch must keep; the check below
            // expects at least 300.
            Thread.sleep(300);
            player.switchDefinition("hd");
            // The engine switches the stream in place: no new prepare, the position goes on.
            fixture.await("info 48");
            fixture.await("size 128 72");
            fixture.await("info 43");
            assertTrue(player.isPlaying());
            assertTrue(player.getCurrentPosition() >= 300);
            assertEquals("hd", fixture.netVideoInfo.getCurDefinition().getmDefn());
            player.stop();
        } finally {
            TVKMediaPlayerConfig.PlayerConfig.is_use_new_def_switch.setValue(false);
        }
    }

    @Test
    public void callsTheStateDoesNotAllowAreRefused() throws Exception {
        // Stopped before the app heard prepared (the view has no surface): no IRS start, so no stop.
        int reports = IRSIVTDataReport.getInstance().getReports().size();
        // Without a surface the open stops at preparing, so stop comes before the app has heard
        // prepared.
        player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video("k0030sample"), "sd", 0, 0);
        fixture.await("preparing");
        player.stop();
        assertEquals(reports, IRSIVTDataReport.getInstance().getReports().size());

        fixture.giveSurface();
        player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video("k0030sample"), "sd", 0, 0);
        fixture.await("prepared");
        ITVKMediaPlayer tvk = ((KTTVMediaPlayerWrapper) player).tvkPlayer;
        try {
            tvk.switchAudioTrack("en");
            fail("an MP4 has no audio track to switch");
        } catch (IllegalStateException expected) {
        }
        try {
            tvk.switchSubtitle("fr");
            fail("no such subtitle");
        } catch (IllegalArgumentException expected) {
        }
        // An open while one is under way is refused (and the error resets the player).
        player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video("k0030sample"), "sd", 0, 0);
        fixture.await("error 50200 111003");
    }

    @Test
    public void eachOpenTellsItsOwnVideosDuration() throws Exception {
        fixture.giveSurface();
        // A 3000 ms, 128 by 72 MP4 written for this test, so its duration differs from the 2000 ms
        // catalogue clip.
        File longer = Mp4Fixture.write(File.createTempFile("longer", ".mp4"), 3000, 128, 72, false, false);
        longer.deleteOnExit();
        player.openMediaPlayerByUrl(fixture.context, longer.getPath(), 0, 0);
        fixture.await("prepared");
        assertEquals(3000, player.getDuration());
        player.stop();
        player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video("k0030sample"), "hd", 0, 0);
        fixture.await("prepared");
        assertEquals(2000, player.getDuration());
        player.stop();
        // Reopening the longer file after the catalogue clip checks, in both directions, that the
        // duration is not carried over from the previous open.
        player.openMediaPlayerByUrl(fixture.context, longer.getPath(), 0, 0);
        fixture.await("prepared");
        assertEquals(3000, player.getDuration());
        player.stop();
    }
}
