package com.tencent.qqlive.multimedia.tvkplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The system player on Robolectric's MediaPlayer. The host (the device's media framework) is told
 * each URL's media as the device would play it: 2 s long, prepared at once; its size comes from the
 * video info (setCgiVideoHW), as Robolectric's player reports none. The platform player's callbacks
 * run on the main looper, whose clock the tests move.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemMediaPlayerTest {
    private final BlockingQueue<int[]> events = new LinkedBlockingQueue<>();

    private ITVKPlayerBase open(String url, ShadowMediaPlayer.MediaInfo media) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), media);
        ITVKPlayerBase player = TVKPlayerBaseFactory.CreateSystemMediaPlayer(RuntimeEnvironment.getApplication(), null);
        player.setPlayerCallBack(new ITVKPlayerBase.IPlayerBaseCallBack() {
            @Override
            public void onEvent(int what, int arg1, int arg2, Object extra) {
                events.add(new int[]{what, arg1, arg2});
            }
        });
        // Robolectric's player reports no size, so event 3 can carry only these values.
        player.setCgiVideoHW(128, 72);
        return player;
    }

    /** Runs the main looper until the event comes; the events before it are dropped. */
    private int[] await(int what) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            // idle() runs only what is due now and does not move the clock, so delayed messages
            // need the idleFor calls in the tests.
            shadowOf(Looper.getMainLooper()).idle();
            int[] event = events.poll(20, TimeUnit.MILLISECONDS);
            if (event != null && event[0] == what) {
                return event;
            }
        }
        throw new AssertionError("no event " + what);
    }

    /** Waits until the player's handler thread has handled what was sent to it. */
    private static void settle(ITVKPlayerBase player) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The handler is read by field name; renaming that field in the player breaks this.
        Handler handler = ReflectionHelpers.getField(player, "eventHandler");
        // A handler runs its queue in order, so this runs after every message already posted
        // without a delay.
        handler.post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void playsUrl() throws Exception {
        ITVKPlayerBase player = open("http://127.0.0.1/media/k0030sample_hd.mp4", new ShadowMediaPlayer.MediaInfo(2000, 0));
        player.openPlayerByURL("http://127.0.0.1/media/k0030sample_hd.mp4", null, 0, 0);

        // Event 3 comes before event 2, and await drops earlier events, so this order is needed.
        int[] size = await(3);
        assertEquals(128, size[1]);
        assertEquals(72, size[2]);
        await(2);
        assertEquals(2000, player.getDurationMs());

        player.start();
        assertTrue(player.isPlaying());
        player.seekTo(1000, 2);
        await(1);
        player.pause();
        settle(player);
        assertTrue(player.isPausing());
        player.start();
        settle(player);
        // This moves the looper 2 s, the media's full length, so playback can run out before event
        // 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(0);
        assertFalse(player.isPlaying());

        // A network error of the platform player comes back as 113016, with the code in arg2.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(2000, 0);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        player = open("http://127.0.0.1/media/broken.mp4", failing);
        player.openPlayerByURL("http://127.0.0.1/media/broken.mp4", null, 0, 0);
        await(2);
        player.start();
        settle(player);
        // 600 ms reaches past the error scheduled 500 ms after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(113016, await(113016)[2]);
    }

    @Test
    public void timeoutsSeekModesAndMute() throws Exception {
        // Key 46 is the prepare timeout in ms as the manager gives it: not at once, but after it.
        ITVKPlayerBase player = open("http://127.0.0.1/media/slow.mp4", new ShadowMediaPlayer.MediaInfo(2000, -1));
        player.setExtraParameters(46, 800);
        player.openPlayerByURL("http://127.0.0.1/media/slow.mp4", null, 0, 0);
        // Half of the 800 ms timeout passes with no event at all.
        assertNull(events.poll(400, TimeUnit.MILLISECONDS));
        await(113001);

        // Key 44 (param1) is the buffering timeout in ms: a buffering start that never ends is an
        // error only after it.
        ShadowMediaPlayer.MediaInfo stalling = new ShadowMediaPlayer.MediaInfo(2000, 0);
        stalling.scheduleInfoAtOffset(100, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        player = open("http://127.0.0.1/media/stall.mp4", stalling);
        player.setExtraParameters(44, 0, 800, 0);
        player.openPlayerByURL("http://127.0.0.1/media/stall.mp4", null, 0, 0);
        await(2);
        player.start();
        settle(player);
        // 200 ms of looper time passes the buffering start scheduled at 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        await(21);
        // No error comes in the 400 ms after event 21; it comes only later.
        assertNull(events.poll(400, TimeUnit.MILLISECONDS));
        await(113014);

        // A seek mode the platform player has no seek for leaves the player as it was, so its
        // position is not held at a seek target.
        player = open("http://127.0.0.1/media/k0030sample_sd.mp4", new ShadowMediaPlayer.MediaInfo(2000, 0));
        player.openPlayerByURL("http://127.0.0.1/media/k0030sample_sd.mp4", null, 0, 0);
        await(2);
        player.start();
        settle(player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The position timer samples the platform player every 400 ms.
        for (int i = 0; i < 250 && player.getCurrentPositionMs() == 0; i++) {
            Thread.sleep(20);
        }
        player.seekTo(1500, 7);
        settle(player);
        // The position is still off 0: an unknown mode leaves it where playback had it.
        assertNotEquals(0, player.getCurrentPositionMs());
        player.pause();
        settle(player);
        assertTrue(player.isPausing());

        // Unmuting undoes the mute.
        player.setOutputMute(true);
        player.setOutputMute(false);
        assertFalse(player.isOutputMute());
        player.stop();
    }
}
