package com.tencent.qqlive.multimedia.tvkplayer.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric has no GL: the EGL driver is the stand-in com.google.android.gles_jni.EGLImpl (in
 * stubs/) and the panorama renderer the stand-in VrRenderer, which draws no pixels. With them the
 * whole path runs on the render thread: EGL set up on a pbuffer, the renderer's texture handed out
 * as the decoder's surface, the first decoded frame moving the context to the window surface, then
 * the draw loop until stopRender.
 */
@RunWith(RobolectricTestRunner.class)
public class TVKVrRenderMgrTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Thread renderThread(TVKVrRenderMgr vr) {
        // A private field, read by reflection, so stopRender can be checked by joining the thread.
        return ReflectionHelpers.getField(vr, "renderThread");
    }

    @Test
    public void vrDrawsTheDecodedVideoUntilStopped() throws Exception {
        Surface window = new Surface(new SurfaceTexture(0));
        TVKVrRenderMgr vr = new TVKVrRenderMgr(context, window, 1920, 1080, Collections.singletonMap("fov", "90"));
        // Waits for the render thread to hand out the renderer's texture as a Surface for the
        // decoder.
        Surface decoderOutput = (Surface) vr.getRenderObject();
        SurfaceTexture video = shadowOf(decoderOutput).getSurfaceTexture();

        // These are set before the first frame. The renderer's copies are checked once it has
        // drawn.
        vr.changeVrViewType(2);
        vr.onRotationChanged(30f, -10f, 0f);
        vr.onSurfaceSizeChanged(1280, 720);
        // The decoder's first frame, as the buffer queue posts it: the render thread starts drawing.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(video)));
        // The frame-available event is posted to the main looper and is delivered only when that
        // looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        Object renderer = ReflectionHelpers.getField(vr, "renderer");
        // Drawing happens on the render thread, so its frame count is polled with a 5 s limit.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while ((int) ReflectionHelpers.getField(renderer, "drawnFrames") == 0 && System.nanoTime() < deadline) {
            Thread.sleep(10);
        }
        assertTrue((int) ReflectionHelpers.getField(renderer, "drawnFrames") > 0);
        assertEquals(2, (int) ReflectionHelpers.getField(renderer, "drawnViewType"));
        assertArrayEquals(new float[]{30f, -10f, 0f}, ReflectionHelpers.getField(renderer, "rotation"), 0f);
        assertEquals(1280, (int) ReflectionHelpers.getField(renderer, "width"));

        vr.stopRender();
        // A bounded join means a render thread that never ends fails the assertion instead of
        // hanging the test.
        renderThread(vr).join(5000);
        assertFalse(renderThread(vr).isAlive());
    }

    @Test
    public void aWindowNotYetValidGivesNoDecoderSurfaceAndStops() throws Exception {
        Surface window = new Surface(new SurfaceTexture(0));
        // A released surface is invalid from the start.
        window.release();
        TVKVrRenderMgr vr = new TVKVrRenderMgr(context, window, 1920, 1080, Collections.singletonMap("fov", "90"));
        // No render thread starts, so no texture will come: the caller is not kept waiting for one.
        FutureTask<Object> renderObject = new FutureTask<>(vr::getRenderObject);
        // getRenderObject runs on a daemon thread with a timeout. If it blocked, the test would
        // fail after 5 s rather than hang the run, and the thread would not keep the JVM alive.
        Thread caller = new Thread(renderObject);
        caller.setDaemon(true);
        caller.start();
        assertNull(renderObject.get(5, TimeUnit.SECONDS));
        vr.stopRender();
    }
}
