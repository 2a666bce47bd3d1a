/*
 * Plays a served sample file through TVKSimpleMediaPlayerMgr.openMediaPlayerByUrl and records each
 * listener event as a string on a queue, which the test reads back in order. In playsUrl, the
 * first open runs with the licence state as it stands and must fail with error 50200 111005. After
 * that, each test waits for the licence checks, forces AuthWrapper's static state to authorized,
 * and puts the old value back in finally. The tests cover prepare, start, seek, completion, stop
 * and release, failed opens of a missing file, and headset broadcasts, which they observe by
 * swapping the manager's private player field for a recording proxy.
 */
package com.tencent.qqlive.multimedia.tvkplayer.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.tencent.qqlive.multimedia.tvkcommon.wrapper.AuthWrapper;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerMsg;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;
import testsupport.SdkFixture;

/** The simple player manager on the engine stand-in, with the catalogue's media. */
@RunWith(RobolectricTestRunner.class)
public class TVKSimpleMediaPlayerMgrTest {
    /**
     * Every listener appends here; each test instance gets its own queue.
     */
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    /**
     * Skips PCM frame events, which keep arriving while audio plays, so the next other event can
     * be compared. Returns null once five seconds pass with nothing, because a null poll also ends
     * the loop.
     */
    private String next() throws InterruptedException {
        String call;
        do {
            call = calls.poll(5, TimeUnit.SECONDS);
        } while ("pcm 2 44100".equals(call));
        return call;
    }

    @Test
    public void playsUrl() throws Exception {
        LocalServer server = SdkFixture.shell();
        final Context context = RuntimeEnvironment.getApplication();
        final TVKSimpleMediaPlayerMgr mgr = new TVKSimpleMediaPlayerMgr(context, null);
        mgr.setOnErrorListener(new ITVKMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(ITVKMediaPlayer mp, int model, int what, int extra, String detailInfo, Object info) {
                // add always returns true on this unbounded queue, so the listener reports the
                // error as handled.
                return calls.add("error " + model + " " + what);
            }
        });
        mgr.setOnVideoPreparedListener(new ITVKMediaPlayer.OnVideoPreparedListener() {
            @Override
            public void onVideoPrepared(ITVKMediaPlayer mp) {
                calls.add("prepared");
            }
        });
        mgr.setOnSeekCompleteListener(new ITVKMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(ITVKMediaPlayer mp) {
                calls.add("seek complete");
            }
        });
        mgr.setOnCompletionListener(new ITVKMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(ITVKMediaPlayer mp) {
                calls.add("complete");
            }
        });
        mgr.setOnAudioPcmDataListener(new ITVKMediaPlayer.onAudioPcmDataListener() {
            @Override
            public void onAudioPcmData(byte[] data, int channels, int sampleRate, long pts) {
                calls.add("pcm " + channels + " " + sampleRate);
            }
        });
        String url = server.url("/media/k0030sample_sd.mp4");
        TVKPlayerVideoInfo videoInfo = new TVKPlayerVideoInfo();
        // Asks for PCM audio frames, so onAudioPcmData fires once playback starts.
        videoInfo.addConfigMap("audio_frame_output", Integer.toString(TVKPlayerMsg.PLAYER_AUDIO_FRAME_OUTPUT_FORMAT_PCM));

        mgr.openMediaPlayerByUrl(context, url, 0, 0, null, videoInfo);
        // Before AuthWrapper's state is forced, the open is refused with model 50200 and code
        // 111005.
        assertEquals("error 50200 111005", next());

        // The licence endpoint always refuses: this test sets AuthWrapper's state itself.
        SdkFixture.awaitLicenceChecks();
        // Saved so that finally can restore it whatever the outcome.
        int authState = AuthWrapper.getState();
        SdkFixture.setStatic(AuthWrapper.class, "state", AuthWrapper.STATE_AUTHORIZED);
        try {
            mgr.openMediaPlayerByUrl(context, url, 0, 0, null, videoInfo);
            assertEquals("prepared", next());
            // The sample's video is 64 wide.
            assertEquals(64, mgr.getVideoWidth());
            mgr.start();
            // Polled directly rather than through next(), which would skip this event: 2 channels
            // at 44100 Hz.
            assertEquals("pcm 2 44100", calls.poll(5, TimeUnit.SECONDS));
            mgr.seekTo(1000);
            assertEquals("seek complete", next());

            // A wired headset plugged in reaches the player.
            final BlockingQueue<String> headset = new LinkedBlockingQueue<>();
            // Keeps the real player so the proxy can forward every call to it.
            final ITVKPlayerBase player = ReflectionHelpers.getField(mgr, "player");
            ReflectionHelpers.setField(mgr, "player", Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{ITVKPlayerBase.class}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            // Only setHeadPhonePlug is recorded, as "arg0 arg1"; every call,
                            // recorded or not, then goes on to the real player.
                            if (method.getName().equals("setHeadPhonePlug")) {
                                headset.add(args[0] + " " + args[1]);
                            }
                            return method.invoke(player, args);
                        }
                    }));
            // Plugging in with state 1 should give "0 true", and becoming noisy should give "0
            // false"; the broadcasts are delivered when the main looper is idled.
            context.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
            context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("0 true", headset.poll(5, TimeUnit.SECONDS));
            assertEquals("0 false", headset.poll(5, TimeUnit.SECONDS));

            // Playback then runs to its end, after which the manager reports that it is not
            // playing.
            assertEquals("complete", next());
            assertFalse(mgr.isPlaying());

            // The same manager opens again after completion and prepares again.
            mgr.openMediaPlayerByUrl(context, url, 0, 0, null, videoInfo);
            assertEquals("prepared", next());
            mgr.start();
            assertTrue(mgr.isPlaying());
            mgr.stop();
            assertFalse(mgr.isPlaying());
            // After stop, the position reads 0.
            assertEquals(0, mgr.getCurrentPosition());
            mgr.release();
        } finally {
            SdkFixture.setStatic(AuthWrapper.class, "state", authState);
        }
    }

    @Test
    public void tellsTheSizeAndEachFailedOpen() throws Exception {
        LocalServer server = SdkFixture.shell();
        Context context = RuntimeEnvironment.getApplication();
        TVKSimpleMediaPlayerMgr mgr = new TVKSimpleMediaPlayerMgr(context, null);
        // Same string forms as playsUrl, so next() works the same way here.
        mgr.setOnErrorListener((mp, model, what, extra, detailInfo, info) -> calls.add("error " + model + " " + what));
        mgr.setOnVideoPreparedListener(mp -> calls.add("prepared"));
        mgr.setOnVideoSizeChangedListener((mp, width, height) -> calls.add("size " + width + " " + height));
        // The licence endpoint always refuses: this test sets AuthWrapper's state itself.
        SdkFixture.awaitLicenceChecks();
        int authState = AuthWrapper.getState();
        SdkFixture.setStatic(AuthWrapper.class, "state", AuthWrapper.STATE_AUTHORIZED);
        try {
            mgr.openMediaPlayerByUrl(context, server.url("/media/k0030sample_sd.mp4"), 0, 0, null, new TVKPlayerVideoInfo());
            assertEquals("prepared", next());
            mgr.start();
            // The size event comes after start: 64 by 36.
            assertEquals("size 64 36", next());
            mgr.stop();
            // A file the server does not have fails each open, also after an earlier failure.
            for (int i = 0; i < 2; i++) {
                mgr.openMediaPlayerByUrl(context, server.url("/media/none.mp4"), 0, 0, null, new TVKPlayerVideoInfo());
                assertEquals("error 50200 51", next());
                mgr.stop();
            }
            mgr.release();
        } finally {
            SdkFixture.setStatic(AuthWrapper.class, "state", authState);
        }
    }

    @Test
    public void headsetReachesThePlayerOfTheNextOpen() throws Exception {
        LocalServer server = SdkFixture.shell();
        Context context = RuntimeEnvironment.getApplication();
        TVKSimpleMediaPlayerMgr mgr = new TVKSimpleMediaPlayerMgr(context, null);
        mgr.setOnVideoPreparedListener(mp -> calls.add("prepared"));
        // The licence endpoint always refuses: this test sets AuthWrapper's state itself.
        SdkFixture.awaitLicenceChecks();
        int authState = AuthWrapper.getState();
        SdkFixture.setStatic(AuthWrapper.class, "state", AuthWrapper.STATE_AUTHORIZED);
        try {
            String url = server.url("/media/k0030sample_sd.mp4");
            mgr.openMediaPlayerByUrl(context, url, 0, 0, null, new TVKPlayerVideoInfo());
            assertEquals("prepared", next());
            // Stopping here makes the headset check below run on the second open's player.
            mgr.stop();
            // The next open on the same manager: a wired headset plugged in reaches its player.
            mgr.openMediaPlayerByUrl(context, url, 0, 0, null, new TVKPlayerVideoInfo());
            assertEquals("prepared", next());
            BlockingQueue<String> headset = new LinkedBlockingQueue<>();
            // Read after the second open, so the proxy wraps that player rather than the first
            // one.
            ITVKPlayerBase player = ReflectionHelpers.getField(mgr, "player");
            ReflectionHelpers.setField(mgr, "player", Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{ITVKPlayerBase.class}, (proxy, method, args) -> {
                        if (method.getName().equals("setHeadPhonePlug")) {
                            headset.add(args[0] + " " + args[1]);
                        }
                        return method.invoke(player, args);
                    }));
            context.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
            shadowOf(Looper.getMainLooper()).idle();
            // Only a plug broadcast is sent, so one "0 true" is expected.
            assertEquals("0 true", headset.poll(5, TimeUnit.SECONDS));
            mgr.release();
        } finally {
            // Puts back the saved licence state even when an assertion failed.
            SdkFixture.setStatic(AuthWrapper.class, "state", authState);
        }
    }
}
