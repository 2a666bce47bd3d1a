/*
 * Stand-in for the Monet engine's native process (no library here): one process per handle,
 * working on its own render thread as the engine does. Prepared, it tells its render context
 * (event 4), then makes its input texture and tells onTextureReady. Each input frame is taken with
 * onUpdateTexImage; a composition handed over is swapped in on the next frame (event 5, no widget
 * playing); each frame advances the timeline position by one frame of the composition's rate,
 * unless paused (action 1, resumed by action 2, seek by action 3 to a position in ms), and goes out
 * in the data-out mode set: 1 as the output texture, 2 as RGBA pixels, 0 not at all (the output
 * surface only). No pixels are really drawn.
 */
package com.tencent.qqlive.multimedia.tvkmonet.monetprocess.processnative;

import android.content.Context;
import android.view.Surface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class TVKProcessNativeWrapper {
    private static final AtomicLong HANDLES = new AtomicLong();
    private static final AtomicInteger TEXTURES = new AtomicInteger();

    private ITVKMonetNativeCallback callback;
    private ExecutorService renderThread;
    private long handle;
    private int outputTexture;
    private volatile Surface surface;
    private volatile long pendingComposition;
    private long composition;
    private volatile int dataOutMode;
    private volatile int outWidth;
    private volatile int outHeight;
    private volatile long positionMs;
    private volatile boolean paused;

    public TVKProcessNativeWrapper(Context context) {
    }

    public long initProcess(ITVKMonetNativeCallback callback, int type) {
        this.callback = callback;
        handle = HANDLES.incrementAndGet();
        return handle;
    }

    public int prepareProcess(int flags, Object options) {
        renderThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "TVK_MonetRender"));
        final int inputTexture = TEXTURES.incrementAndGet();
        outputTexture = TEXTURES.incrementAndGet();
        renderThread.execute(() -> {
            callback.onEvent(4, handle, 0, null);
            callback.onTextureReady(inputTexture);
        });
        return 0;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setExtraParams(int id, int param, String value) {
    }

    public void updateMonetComposition(long composition) {
        pendingComposition = composition;
    }

    public void switchDataOutMode(int mode, int width, int height) {
        dataOutMode = mode;
        outWidth = width;
        outHeight = height;
    }

    public int doAction(int action, long arg) {
        if (action == 1 || action == 2) {
            paused = action == 1;
        } else if (action == 3) {
            positionMs = arg;
        }
        return 0;
    }

    public long getCurPosition() {
        return positionMs;
    }

    public void onFrameAvailable(int textureId, int width, int height, int cropX, int cropY,
            int cropWidth, int cropHeight, int rotation, int flags, int orientation, int extra) {
        ExecutorService thread = renderThread;
        if (thread == null || thread.isShutdown()) {
            return;
        }
        // The frame goes out as the data-out mode was when it came.
        final int mode = dataOutMode;
        final int outWidth = this.outWidth;
        final int outHeight = this.outHeight;
        thread.execute(() -> renderFrame(mode, outWidth, outHeight));
    }

    private void renderFrame(int mode, int outWidth, int outHeight) {
        long ptsUs = callback.onUpdateTexImage();
        if (pendingComposition != composition) {
            composition = pendingComposition;
            callback.onEvent(5, 0, 0, null);
        }
        TVKMonetComposition current = TVKMonetComposition.find(composition);
        if (current != null && !paused) {
            positionMs += 1000 / current.getFrameRate();
        }
        if (mode == 1) {
            callback.onVideoData(outputTexture, outWidth, outHeight, ptsUs);
        } else if (mode == 2) {
            callback.onVideoData(new byte[outWidth * outHeight * 4], outWidth, outHeight, outWidth * 4, 0, ptsUs);
        }
    }

    public void stop() {
        if (renderThread != null) {
            renderThread.shutdown();
        }
    }

    public void release() {
        stop();
        surface = null;
    }
}
