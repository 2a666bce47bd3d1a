package com.tencent.ktsdk.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IMediaPlayer;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_IVideoViewBase;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_PlayerVideoInfo;
import com.tencent.ktsdk.main.sdk_interface.player.KTTV_UserInfo;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.TVKFactoryManager;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import localserver.LocalServer;
import testsupport.PlayerFixture;

/** Settings on a playing video, capture, download pause, chained videos, stream facts. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackSettingsTest {
    private PlayerFixture fixture;
    private KTTV_IMediaPlayer player;
    private ITVKMediaPlayer tvk;

    private static KTTV_PlayerVideoInfo video(String vid, int playType) {
        KTTV_PlayerVideoInfo video = new KTTV_PlayerVideoInfo();
        video.setVid(vid);
        video.setPlayType(playType);
        return video;
    }

    /** The picture's size in the view laid out at 1280x960. */
    private static String picture(KTTV_IVideoViewBase view) {
        View root = view.translateView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        View texture = ((ViewGroup) root).getChildAt(0);
        return texture.getMeasuredWidth() + "x" + texture.getMeasuredHeight();
    }

    @Before
    public void setUp() throws Exception {
        fixture = new PlayerFixture();
        fixture.recordPrompts();
        player = fixture.player;
        tvk = ((KTTVMediaPlayerWrapper) player).tvkPlayer;
        fixture.authorize();
        fixture.giveSurface();
    }

    @After
    public void tearDown() throws Exception {
        player.release();
        fixture.restoreLicence();
    }

    @Test
    public void settingsCaptureAndDownload() throws Exception {
        player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video("k0030sample", 2), "hd", 0, 0);
        // Before prepared, nothing is buffered yet.
        assertEquals(0, player.getBufferPercent());
        fixture.await("prepared");
        player.start();
        fixture.await("info 23");
        // The proxy has the whole file (the local CDN's) at once.
        assertEquals(100, player.getBufferPercent());
        // The dump gives the stream's own size, 128x72, apart from the view's.
        assertTrue(player.getStreamDumpInfo().contains("vid=k0030sample&defn=hd;width=128;height=72"));

        assertTrue(player.setOutputMute(true));
        assertTrue(player.getOutputMute());
        tvk.setAudioGainRatio(0.5f);
        // The picture in a 4:3 view: fitted, stretched to the view (XY axis 1), scaled by 1.5.
        assertEquals("1280x720", picture(fixture.view));
        player.setXYaxis(1);
        assertEquals("1280x960", picture(fixture.view));
        tvk.setVideoScaleParam(1.5f);
        // 1920x1080 is 1.5 times the fitted 1280x720.
        assertEquals("1920x1080", picture(fixture.view));

        // A capture of the view's frame (its TextureView has its surface, as on a device).
        TextureView texture = (TextureView) ((ViewGroup) fixture.view.translateView()).getChildAt(0);
        texture.setSurfaceTexture(new SurfaceTexture(0));
        player.captureImageInTime(64, 36);
        fixture.await("captured 64 36");

        // Twice the speed, also told to the proxy's task; then looped at the end (info 56).
        player.setPlaySpeedRatio(2.0f);
        // The proxy keeps play info per task, and the task is the player's playId.
        int task = ReflectionHelpers.getField(tvk, "playId");
        // The proxy holds the speed as the string "2.0".
        assertEquals("2.0", TVKFactoryManager.getPlayManager().getPlayInfo(task, "play_speed"));
        player.setLoopback(true);
        fixture.await("info 56");
        // With loopback the player is still playing after the end.
        assertTrue(player.isPlaying());

        // The shell moves the player to another view of its layout, which then shows the video.
        KTTV_IVideoViewBase other = new KTTV_SDKMgrInstance().getProxyFactory().createVideoView(fixture.context);
        new FrameLayout(fixture.context).addView(other.translateView());
        // A view with no video yet gives its texture the whole 1280x960.
        assertEquals("1280x960", picture(other));
        player.updatePlayerVideoView(other);
        // Once the player is moved to it, the view fits the 16:9 video: 1280x720.
        assertEquals("1280x720", picture(other));
    }

    @Test
    public void chainedVideosAndHlsTags() throws Exception {
        // The next video goes on where this one ends (info 69, then 70 at its start).
        player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), video("k0030sample", 2), "hd", 0, 0);
        fixture.await("prepared");
        player.start();
        TVKPlayerVideoInfo next = new TVKPlayerVideoInfo();
        next.setVid("k0030preview");
        next.setPlayType(2);
        // The next video is set after start, while the first is still playing, so it can follow at
        // the end.
        tvk.setNextPlayerVideoInfo(next);
        fixture.await("info 69");
        // The info events are awaited in order: 69 at the end, then 70 as the next one starts.
        fixture.await("info 70");
        assertTrue(player.getStreamDumpInfo().contains("vid=k0030preview"));
        fixture.await("completed");

        // The playlist's durations are its MP4's own: the 3 s video lasts 3 s.
        player.openMediaPlayerByUrl(fixture.context, LocalServer.start().url("/media/k0030long_hd.m3u8"), 0, 0);
        fixture.await("prepared");
        assertEquals("3", tvk.getHlsTagInfo("#EXT-X-TARGETDURATION"));
        // The dump's duration is in milliseconds: 3000 for the 3 s video.
        assertTrue(player.getStreamDumpInfo().contains("duration=3000"));
    }

    @Test
    public void loopVideoGoesOnWithTheNextOne() throws Exception {
        // A loop (play type 8) asks for its next video after the loop ad, which has none. (On the
        // engine player: at each end a loop changes player, and Robolectric's knows no media.)
        // The video view is in an activity's layout, as the shell puts it: a layout change from the
        // player's work thread would throw there.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(fixture.view.translateView());
        KTTV_PlayerVideoInfo loop = video("k0030sample", 8);
        loop.addConfigMap("player_forcetype", "2");
        player.openMediaPlayer(fixture.context, new KTTV_UserInfo(), loop, "hd", 0, 0);
        fixture.await("prepared");
        player.start();
        player.setNextLoopVideoInfo(video("k0030long", 8), "hd");
        // The loop ad is made on the UI thread, and answers there.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        fixture.await("video info Longer clip");
        // Where the 2 s video ends, its play URL goes on with the 3 s one, reopened and playing.
        for (int i = 0; i < 100 && !(player.getStreamDumpInfo().contains("duration=3000") && player.isPlaying()); i++) {
            Thread.sleep(100);
        }
        assertTrue(player.getStreamDumpInfo().contains("duration=3000"));
        assertTrue(player.isPlaying());
        // An unknown next video ends the loop with the error an unknown vid gives when opened alone.
        player.setNextLoopVideoInfo(video("k0030nosuch", 8), "hd");
        // The request for the next loop video runs on the main looper too.
        shadowOf(Looper.getMainLooper()).idle();
        fixture.await("error 50200 111010");
    }
}
