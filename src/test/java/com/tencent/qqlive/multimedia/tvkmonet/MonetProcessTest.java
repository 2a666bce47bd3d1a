/*
 * Exercises the effects engine manager and the player-side process wrapper on Robolectric. The
 * player tests build a process from the factory, size and prepare it, and check where effects land
 * on the composition's first layer. The engine tests create a handle, start it, hand it
 * compositions and drive frames through queueFrame. Engine output reaches the test through a
 * callback that writes strings to a queue, read in order with a timeout. Compositions handed to
 * the engine are emptied when it replaces or releases them, which several assertions check through
 * getLayerSize.
 */
package com.tencent.qqlive.multimedia.tvkmonet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig.PlayerConfig;
import com.tencent.qqlive.multimedia.tvkmonet.api.TVKPlayerEffect;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.MonetCallback;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.MonetProcessMgr;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKMonetComposition;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKMonetEffect;
import com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative.TVKMonetLayer;
import com.tencent.qqlive.multimedia.tvkmonet.process.MonetProcess;
import com.tencent.qqlive.multimedia.tvkmonet.process.MonetProcessFactory;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The effects engine is a stand-in (no native library): it answers on its own render thread as the
 * engine does. Robolectric has no buffer queue, so a producer's frame (the decoder's or the camera's)
 * is the SurfaceTexture's own native-to-Java event, posted here as the native side posts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MonetProcessTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fires the texture's hidden frame hook with a weak reference, then idles the main looper so
     * its frame listener runs before this returns.
     */
    private static void queueFrame(SurfaceTexture input) {
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(input)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MonetProcessMgr engineOf(MonetProcess process) {
        // Reflective read of the process's engine, so the field name has to match.
        return ReflectionHelpers.getField(process, "monetProcess");
    }

    private static TVKMonetLayer videoLayer(MonetProcess process) {
        // Layer 0 of the engine's current composition, where the player's effects are checked.
        return engineOf(process).getComposition().getLayerList()[0];
    }

    private static TVKPlayerEffect hdr10Effect() {
        // As MediaPlayerManager builds it for an hdr10 definition with hdr10 enhance on.
        TVKPlayerEffect effect = new TVKPlayerEffect(4);
        effect.setEffectParam(new TVKPlayerEffect.TVKTonemapEnhanceParam(
                PlayerConfig.hdr_enhance_video_parmas_gamma.getValue(),
                PlayerConfig.hdr_enhance_video_parmas_curve.getValue(),
                PlayerConfig.hdr_enhance_video_parmas_brightness.getValue(),
                PlayerConfig.hdr_enhance_video_parmas_detail.getValue()));
        return effect;
    }

    @Test
    public void playerProcessTakesTheHdr10ToneMapEffect() throws Exception {
        // Set before any hdr10Effect call so 2.2 shows up in the param; restored in finally.
        PlayerConfig.hdr_enhance_video_parmas_gamma.setValue(2.2f);
        try {
            final MonetProcess process = MonetProcessFactory.createProcess(context);
            final TVKPlayerVideoView view = new TVKPlayerVideoView(context);
            view.onSurfaceCreated(new SurfaceTexture(0), 1920, 1080);
            final CountDownLatch ready = new CountDownLatch(1);
            // As the players do: once ready, the process draws into the view.
            process.setListener(() -> {
                process.setPlayer(view);
                ready.countDown();
            });
            process.setSize(1920, 1080);
            process.setProcessParams(0, 0, 1920, 1080, 0, 0);

            assertEquals(0, process.prepare());
            assertTrue(ready.await(5, TimeUnit.SECONDS));
            assertTrue(process.isPrepared());
            assertTrue(process.isRunning());
            // Once prepared and running, the process hands out a Surface.
            assertTrue(process.getSurface() instanceof Surface);

            process.addEffect(hdr10Effect());
            TVKMonetEffect[] effects = videoLayer(process).mEffectList;
            assertEquals(1, effects.length);
            assertEquals(4, effects[0].mEffectType);
            assertEquals("gamma", effects[0].mEffectParam[0].mParamKey);
            assertEquals(2.2f, effects[0].mEffectParam[0].mKeyFrames[0].mStartValue, 0f);

            // A fresh instance of the same type removes the first, so removal does not go by
            // identity. The layer's effect list then becomes null, not empty.
            process.removeEffect(hdr10Effect());
            assertNull(videoLayer(process).mEffectList);
            assertEquals(0, process.getEffectCount());

            // prepareStop ends running ahead of stop and release.
            process.prepareStop();
            assertFalse(process.isRunning());
            process.stop();
            process.release();
        } finally {
            PlayerConfig.hdr_enhance_video_parmas_gamma.setValue(1.0f);
        }
    }

    @Test
    public void playerProcessKeepsOneEffectPerTypeAndAppliesEarlierOnesAtPrepare() throws Exception {
        MonetProcess process = MonetProcessFactory.createProcess(context);
        TVKPlayerEffect first = hdr10Effect();
        // All of these calls happen before prepare. A second type-4 effect does not raise the
        // count, null is ignored, and removing type 7, never added, changes nothing, so the count
        // stays 1.
        process.addEffect(first);
        process.addEffect(hdr10Effect());
        process.addEffect(null);
        process.removeEffect(new TVKPlayerEffect(7));
        assertEquals(1, process.getEffectCount());

        process.setSize(1280, 720);
        assertEquals(0, process.prepare());
        // prepare puts the effect added earlier onto layer 0.
        assertEquals(4, videoLayer(process).mEffectList[0].mEffectType);
        process.stop();
        process.release();

        // With the process disabled in config, the factory returns null; the setting is restored
        // in finally.
        PlayerConfig.enable_monet_process.setValue(false);
        try {
            assertNull(MonetProcessFactory.createProcess(context));
        } finally {
            PlayerConfig.enable_monet_process.setValue(true);
        }
    }

    @Test
    public void recordAndExportSessionsRunOnTheEngine() throws Exception {
        final BlockingQueue<String> out = new LinkedBlockingQueue<>();
        MonetCallback recorder = new MonetCallback() {
            @Override
            public void onPixelData(byte[] data, int width, int height, int stride, int frameType, long pts) {
                out.add("pixels " + width + "x" + height + " stride " + stride);
            }

            @Override
            public void onTextureData(int texId, int width, int height, long pts) {
                out.add("texture " + width + "x" + height);
            }

            @Override
            public void onWidgetEvent(int cmd, long arg1, long arg2, Object data) {
                out.add("widget " + cmd + " " + arg1 + " " + arg2);
            }

            @Override
            public void onSoundLoad(byte[] data, int length, byte[] name, int nameLength) {
                out.add("sound");
            }

            @Override
            public void onPcmData(byte[] pcmBuffer, int dataLen, int sampleRate, long channelLayout) {
                out.add("pcm");
            }
        };

        // Record (type 0), as MediaRecordController.initMonetProcessor starts it.
        MonetProcessMgr record = new MonetProcessMgr(context);
        long handle = record.createHandle(0);
        // Type 0 gives a nonzero handle, and getRenderTarget later returns that same value.
        assertNotEquals(0, handle);
        record.setMode(90);
        record.setSize(720, 1280);
        record.setCallback(recorder);
        record.start();
        TVKMonetComposition first = new TVKMonetComposition();
        // The composition object goes in alongside initDefault's result, and that object is what
        // the engine later empties.
        record.updateComposition(first.initDefault(720, 1280, 25), first);
        SurfaceTexture cameraInput = (SurfaceTexture) record.getSurfaceTexture();
        assertNotNull(cameraInput);
        assertEquals(handle, record.getRenderTarget());
        record.setSurface(new SurfaceTexture(1));

        queueFrame(cameraInput);
        // The first frame yields widget event 5 with zero arguments. No texture or pixel output
        // comes before the flag change, or the next poll would see it.
        assertEquals("widget 5 0 0", out.poll(5, TimeUnit.SECONDS));
        // Flag 1 with a size makes the next frame come out as a texture of that size.
        record.setFlag(1, 720, 1280);
        queueFrame(cameraInput);
        assertEquals("texture 720x1280", out.poll(5, TimeUnit.SECONDS));
        // A swap releases the composition it replaces; the soft encoder takes pixels.
        TVKMonetComposition second = new TVKMonetComposition();
        record.updateComposition(second.initDefault(720, 1280, 25), second);
        // Flag 2 switches output to pixel data; stride 2880 is 720 pixels times 4 bytes.
        record.setFlag(2, 720, 1280);
        queueFrame(cameraInput);
        assertEquals("widget 5 0 0", out.poll(5, TimeUnit.SECONDS));
        assertEquals("pixels 720x1280 stride 2880", out.poll(5, TimeUnit.SECONDS));
        // The replaced first composition has been emptied.
        assertEquals(0, first.getLayerSize());
        // Three frames at 25 fps: the widget's play position is 120 ms on.
        assertEquals(120, record.getHandle());
        // Flag 0 stops output before release. Release then empties the current composition and
        // zeroes the handle.
        record.setFlag(0, 0, 0);
        record.release();
        assertEquals(0, second.getLayerSize());
        assertEquals(0, record.getHandle());

        // Export (type 2), as TVKMediaCompositionDataExporter runs it: off screen, the transcoder
        // drives the frames through the handle.
        MonetProcessMgr export = new MonetProcessMgr(context);
        assertNotEquals(0, export.createHandle(2));
        export.setFlag(2, 640, 360);
        // A type 2 session gets a null surface before start.
        export.setSurface(null);
        export.start();
        TVKMonetComposition exported = new TVKMonetComposition();
        export.updateComposition(exported.initDefault(640, 360, 25), exported);
        // getComposition returns the very object handed in.
        assertSame(exported, export.getComposition());
        export.release();
        assertEquals(0, exported.getLayerSize());
    }

    @Test
    public void pendingCompositionIsReplacedAtOnce() throws Exception {
        MonetProcessMgr monet = new MonetProcessMgr(context);
        monet.createHandle(2);
        TVKMonetComposition first = new TVKMonetComposition();
        TVKMonetComposition second = new TVKMonetComposition();
        TVKMonetComposition third = new TVKMonetComposition();
        monet.updateComposition(first.initDefault(640, 360, 25), first);
        monet.updateComposition(second.initDefault(640, 360, 25), second);
        // Two updates before the engine swapped: the older pending one goes at once.
        monet.updateComposition(third.initDefault(640, 360, 25), third);
        // No frame was rendered. The first composition is already emptied, while the second keeps
        // the one layer initDefault gave it.
        assertEquals(0, first.getLayerSize());
        assertEquals(1, second.getLayerSize());
        // Release cleans up whatever composition the engine still holds.
        monet.release();
    }
}
