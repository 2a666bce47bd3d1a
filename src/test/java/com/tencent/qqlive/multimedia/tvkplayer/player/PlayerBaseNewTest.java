package com.tencent.qqlive.multimedia.tvkplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Surface;

import com.tencent.qqlive.multimedia.tvkplayer.player.self.SelfPlayerAdapter;
import com.tencent.qqlive.multimedia.tvkplayer.player.system.SystemMediaPlayer2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;
import testsupport.SdkFixture;

/**
 * The second-generation players (library classes: no caller in the SDK creates them) and the ad
 * code's engine player, each playing a catalogue video from the local server. The system player
 * plays on Robolectric's MediaPlayer, told the video's media as the device would find it (2 s);
 * its callbacks run on the main looper, whose clock the waits move. The engine players play on
 * the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerBaseNewTest {
    /**
     * Each event is kept as what, arg1 and arg2; extra is dropped.
     */
    private final BlockingQueue<int[]> events = new LinkedBlockingQueue<>();
    private final FrameRecorder frames = new FrameRecorder();

    private final ITVKPlayerBaseNew.PlayerEventListener eventListener = new ITVKPlayerBaseNew.PlayerEventListener() {
        @Override
        public void onEvent(int what, int arg1, int arg2, Object extra) {
            events.add(new int[]{what, arg1, arg2});
        }
    };

    /** Moves the main looper's clock until the event comes; the events before it are dropped. */
    private int[] await(int what) throws InterruptedException {
        // Up to 250 turns, each moving the looper 20 ms and waiting up to 20 ms of real time:
        // about 5 s of looper time in all.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            int[] event = events.poll(20, TimeUnit.MILLISECONDS);
            // An event of another code is used up here, so waiting for an event that came earlier
            // fails.
            if (event != null && event[0] == what) {
                return event;
            }
        }
        throw new AssertionError("no event " + what);
    }

    @Test
    public void bothPlayersPlayUrlAlike() throws Exception {
        LocalServer server = SdkFixture.shell();
        String url = server.url("/media/k0030sample_sd.mp4");
        // The media is 2000 ms long with no preparation delay. Only the system player reads it,
        // keyed by this exact URL, so it is registered before any open.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ITVKPlayerBaseNew[] players = {new SystemMediaPlayer2(RuntimeEnvironment.getApplication()),
                new SelfPlayerAdapter(RuntimeEnvironment.getApplication())};
        // Both players go through the same steps and must give the same answers.
        for (ITVKPlayerBaseNew player : players) {
            player.setEventListener(eventListener);
            player.setSurface(new Surface(new SurfaceTexture(0)));
            player.openPlayerByURL(url, null, 0, 0);
            await(2);
            player.start();
            assertTrue(player.isPlaying());
            // The position must have reached the 1000 ms target once event 1 has come.
            player.seekTo(1000, 2);
            await(1);
            assertEquals(2000, player.getDurationMs());
            assertTrue(player.getCurrentPositionMs() >= 1000);
            player.pause();
            // Only real time passes in this wait, up to 500 x 20 ms = 10 s; the looper's clock is
            // not moved.
            for (int i = 0; i < 500 && !player.isPaused(); i++) {
                Thread.sleep(20);
            }
            assertTrue(player.isPaused());
            player.start();
            // After event 0 the player must no longer report playing.
            await(0);
            assertFalse(player.isPlaying());
        }
    }

    @Test
    public void engineFramesAndPcmReachListener() throws Exception {
        LocalServer server = SdkFixture.shell();
        // The engine player's frame and PCM output, asked for through its settings (76 is PCM).
        ITVKPlayerBaseNew player = new SelfPlayerAdapter(RuntimeEnvironment.getApplication());
        player.setEventListener(eventListener);
        player.setDataListener(frames);
        player.setVideoFrameOutput(ITVKPlayerBase.PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_V_RGB565);
        player.setExtraParameters(76, 1);
        player.openPlayerByURL(server.url("/media/k0030sample_sd.mp4"), null, 0, 0);
        await(2);
        player.start();
        // With &&, the PCM line counts only if it comes after the matched RGB line.
        assertTrue(frames.waitFor("rgb 64x36 format 3 4608") && frames.waitFor("pcm 2 44100"));
        player.stop();
    }

    @Test
    public void adCopyPlaysUrl() throws Exception {
        LocalServer server = SdkFixture.shell();
        // This is the ad package's SelfPlayerAdapter, named in full because the simple name is the
        // imported player.self one.
        ITVKPlayerBase player = new com.tencent.qqlive.multimedia.tvkplayer.newvideoad.adapter.SelfPlayerAdapter(
                RuntimeEnvironment.getApplication());
        player.setPlayerCallBack(eventListener);
        player.setAVFrameOutCallBack(frames);
        // Without this the engine decodes in hardware only, and this device has no hardware
        // decoder (see TVKPlayerAdapterTest.openErrors).
        player.forcedToSoftwareDecoder();
        player.setVideoFrameOutput(ITVKPlayerBase.PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_V_RGB565);
        player.setAudioPcmOutput(ITVKPlayerBase.PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_A_PCM);
        player.openPlayerByURL(server.url("/media/k0030sample_sd.mp4"), null, 0, 0);
        await(2);
        assertEquals(2000, player.getDurationMs());
        player.start();
        // The RGB frame carries its format (3, RGB565) after its size; PCM its channels and rate.
        assertTrue(frames.waitFor("rgb 64x36 format 3 4608") && frames.waitFor("pcm 2 44100"));
        player.seekTo(1500, 2);
        await(1);
        // Event 1 must come before event 0, since await drops what it passes over.
        await(0);
        assertFalse(player.isPlaying());
    }

    /** A second-generation system player opened on that media and prepared. */
    private ITVKPlayerBaseNew openSystemPlayer(String url, ShadowMediaPlayer.MediaInfo media) throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), media);
        ITVKPlayerBaseNew player = new SystemMediaPlayer2(RuntimeEnvironment.getApplication());
        player.setEventListener(eventListener);
        player.setSurface(new Surface(new SurfaceTexture(0)));
        // Set before opening: every player this opens has an 800 ms buffering timeout (key 44).
        player.setExtraParameters(44, 0, 800, 0);
        player.openPlayerByURL(url, null, 0, 0);
        await(2);
        return player;
    }

    @Test
    public void systemPlayerPlaysOnAfterAnUnknownSeekModeAndKeepsItsBufferingTimeout() throws Exception {
        // An unknown seek mode leaves the player playing: paused after it, it shows where it was.
        ITVKPlayerBaseNew player = openSystemPlayer("http://127.0.0.1/media/k0030sample_sd.mp4",
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        player.start();
        // Playback must move the position off 0 first, so the later check shows the seek did not
        // reset it.
        for (int i = 0; i < 250 && player.getCurrentPositionMs() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        player.seekTo(1500, 7);
        player.pause();
        for (int i = 0; i < 250 && !player.isPaused(); i++) {
            Thread.sleep(20);
        }
        assertTrue(player.getCurrentPositionMs() > 0);
        player.stop();

        // Key 44 (its first long) is the buffering timeout in ms: a buffering start that never
        // ends is an error only after it.
        ShadowMediaPlayer.MediaInfo stalling = new ShadowMediaPlayer.MediaInfo(2000, 0);
        // Buffering starts 100 ms in and never ends.
        stalling.scheduleInfoAtOffset(100, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        player = openSystemPlayer("http://127.0.0.1/media/stall.mp4", stalling);
        player.start();
        await(21);
        // This measures real time from event 21 to the error; 700 leaves 100 ms of slack under the
        // 800 ms timeout set in openSystemPlayer.
        long stalled = System.currentTimeMillis();
        await(113014);
        assertTrue(System.currentTimeMillis() - stalled >= 700);
    }

    @Test
    public void systemPlayerOpensAgainAfterStop() throws Exception {
        String url = "http://127.0.0.1/media/k0030sample_sd.mp4";
        ITVKPlayerBaseNew player = openSystemPlayer(url, new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The same stopped instance is opened again; no new player is made.
        player.stop();
        // The stopped player opens the next video and prepares it.
        player.openPlayerByURL(url, null, 0, 0);
        await(2);
        player.stop();
    }
}
