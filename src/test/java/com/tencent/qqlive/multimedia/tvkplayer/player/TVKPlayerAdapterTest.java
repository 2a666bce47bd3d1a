/*
 * Each test builds an engine player through create(), whose callback copies every event into the
 * shared queue, and then drives it by URLs served by the local server. await takes events off that
 * queue in arrival order until the wanted code appears, so each test's waits must follow the order
 * in which the engine reports. playsUrl runs one player through open, playback, definition and
 * audio switches, looping, capture and a seek to the end, while openErrors and the DRM test check
 * which error code an open produces.
 */
package com.tencent.qqlive.multimedia.tvkplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.tencent.qqlive.multimedia.tvkplayer.drm.DrmConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;
import testsupport.PlayerFixture;
import testsupport.SdkFixture;

/** The engine player on the engine stand-in, with the catalogue's media from the local server. */
@RunWith(RobolectricTestRunner.class)
public class TVKPlayerAdapterTest {
    /**
     * Holds each event as what, arg1 and arg2 in arrival order; the extra object is not kept.
     */
    private final BlockingQueue<int[]> events = new LinkedBlockingQueue<>();

    /**
     * The decoder list is static state, so a hardware decoder registered by the DRM test would
     * otherwise stay registered for the next test, and openErrors would no longer fail with
     * 112105.
     */
    @After
    public void removeDecoders() {
        ShadowMediaCodecList.reset();
    }

    private ITVKPlayerBase create() {
        ITVKPlayerBase player = TVKPlayerBaseFactory.CreateSelfDevelopedMediaPlayer(RuntimeEnvironment.getApplication());
        player.setPlayerCallBack(new ITVKPlayerBase.IPlayerBaseCallBack() {
            @Override
            public void onEvent(int what, int arg1, int arg2, Object extra) {
                events.add(new int[]{what, arg1, arg2});
            }
        });
        return player;
    }

    /**
     * Each poll waits up to 5 s for the next event, so the whole wait has no limit while other
     * events keep arriving. Earlier events are consumed: waiting for 3 after 8 has arrived drops
     * nothing, but waiting for 9 drops any 3 still queued.
     */
    private int[] await(int what) throws InterruptedException {
        int[] event;
        do {
            event = events.poll(5, TimeUnit.SECONDS);
            assertNotNull("no event " + what, event);
        } while (event[0] != what);
        return event;
    }

    @Test
    public void playsUrl() throws Exception {
        LocalServer server = SdkFixture.shell();
        ITVKPlayerBase player = create();
        // As openErrors shows, without this the engine decodes in hardware only and this device
        // has none.
        player.forcedToSoftwareDecoder();
        player.setVideoFrameOutput(ITVKPlayerBase.PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_V_RGB565);
        player.setAudioPcmOutput(ITVKPlayerBase.PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_A_PCM);
        FrameRecorder frames = new FrameRecorder();
        player.setAVFrameOutCallBack(frames);
        final BlockingQueue<String> captures = new LinkedBlockingQueue<>();
        player.setVideoCaptureCallBack(new ITVKPlayerBase.IVideoCaptureCallBack() {
            @Override
            public void onCaptureSucceed(int id, long positionMs, int width, int height, Bitmap bitmap, long costMs) {
                captures.add(id + ": " + width + "x" + height);
            }

            @Override
            public void onCaptureFailed(int id, int errCode) {
                captures.add(id + ": failed " + errCode);
            }
        });
        player.openPlayerByURL(server.url("/media/k0030sample_sd.mp4"), null, 0, 0);
        await(2);
        assertEquals(64, player.getVideoWidth());
        assertEquals(2000, player.getDurationMs());

        player.start();
        await(23);
        assertTrue(player.isPlaying());
        // The two waits run in sequence, so the PCM line must come after the RGB line; 4608 is 64
        // × 36 × 2 bytes of RGB565.
        assertTrue(frames.waitFor("rgb 64x36 format 3 4608") && frames.waitFor("pcm 2 44100"));

        // Definition switch: the engine reports ready, the new size and done.
        player.switchDefForURL(server.url("/media/k0030sample_hd.mp4"), null);
        await(8);
        // arg1 and arg2 carry the new width and height.
        int[] size = await(3);
        assertEquals(128, size[1]);
        await(9);
        // Audio track switch.
        player.switchAudioTrackForURL("en", server.url("/media/k0030sample_en.m4a"));
        await(13);
        await(14);
        // A loop over the first 500 ms: the loop range is taken, each pass ends and starts again.
        player.setLoopback(true, 0, 500);
        await(10);
        await(11);
        await(12);
        // The returned id is the one the callback reports, so the expected line pairs this capture
        // with its result.
        int id = player.captureImageInTime(server.url("/media/k0030sample_hd.mp4"), 0, 32, 18, 0, 0, 0);
        assertEquals(id + ": 32x18", captures.poll(5, TimeUnit.SECONDS));

        // Turning the loop off first lets playback run from 1500 ms to the end, which the wait for
        // event 0 and the not-playing check expect.
        player.setLoopback(false, 0, 0);
        player.seekTo(1500, 2);
        await(1);
        await(0);
        assertFalse(player.isPlaying());
    }

    @Test
    public void openErrors() throws Exception {
        LocalServer server = SdkFixture.shell();
        // A URL the CDN does not have fails while preparing.
        create().openPlayerByURL(server.url("/media/missing.mp4"), null, 0, 0);
        assertEquals(112111, await(112111)[0]);
        // Without a forced software decoder the engine decodes in hardware only, and this device
        // has no hardware decoder: the prepared stream cannot be played (112105, code in arg2).
        create().openPlayerByURL(server.url("/media/k0030sample_sd.mp4"), null, 0, 0);
        assertEquals(112105, await(112105)[2]);
    }

    @Test
    public void drmKeyTagStartsDrmSession() throws Exception {
        LocalServer server = SdkFixture.shell();
        // This test forces no software decoder, so it needs a hardware decoder to get past decoder
        // selection.
        PlayerFixture.addHardwareAvcDecoder();
        String pssh = Base64.getEncoder().encodeToString("pssh".getBytes(StandardCharsets.UTF_8));
        File playlist = File.createTempFile("drm", ".m3u8");
        playlist.deleteOnExit();
        // The playlist has one key tag, whose data URI carries the encoded PSSH and whose
        // KEYFORMAT names the DRM UUID, and one 2 s segment that plays the HD sample.
        Files.write(playlist.toPath(), ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"data:text/plain;base64,"
                + pssh + "\",KEYFORMAT=\"urn:uuid:" + DrmConstants.DRM_UUID + "\"\n#EXTINF:2.0,\n"
                + server.url("/media/k0030sample_hd.mp4") + "\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));

        ITVKPlayerBase player = create();
        player.setDrmInfo("", server.url("/widevine"));
        player.openPlayerByURL(playlist.getPath(), null, 0, 0);

        // The key tag opens a Widevine session; /widevine refuses its key request, so the session
        // fails (DrmListener.onError) and the player stops with 112204 instead of being prepared.
        int[] event = events.poll(5, TimeUnit.SECONDS);
        // A plain poll is used here, not await, so any event before 112204 makes the test fail.
        assertNotNull(event);
        assertEquals(112204, event[0]);
        assertEquals(112204, event[2]);
    }
}
