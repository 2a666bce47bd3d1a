/*
 * Runs captures off the caller's thread: captureImage hands out an id from a counter shared by
 * every capturer, then a pool thread calls grab and reports the bitmap, or a failure, to the
 * callback under that id. grab reads a TextureView's pixels here and is the step a subclass
 * overrides to get the frame another way. getInstance lazily creates and then keeps one instance
 * of this class.
 */
package com.tencent.qqlive.multimedia.tvkplayer.imagecapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkplayer.imagecapture.callback.CaptureCallback;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Captures what a TextureView shows, scaled to the asked size (the view's size when 0). Each
 * capture gets an id at once; the bitmap comes back through the callback on a pool thread.
 */
public class ImageCapturer {
    private static final String TAG = "MediaPlayerMgr[ImageCapturer.java]";
    /** Nothing could be captured. */
    public static final int ERR_CAPTURE_FAILED = 1;
    /**
     * Static, so ids are unique across ImageCapturer and SurfaceCapturer alike and start at 1, and
     * the atomic increment keeps concurrent callers from sharing an id.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static ImageCapturer instance;

    public static synchronized ImageCapturer getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCapturer();
        }
        return instance;
    }

    public int captureImage(final CaptureCallback callback, final View view, final String url, int format,
                            final long positionMs, final int width, final int height, int quality) {
        // Taken on the caller's thread so it can be returned before the capture runs; the callback
        // later quotes the same id.
        final int id = nextId.getAndIncrement();
        MessageUtils.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                long start = SystemClock.elapsedRealtime();
                Bitmap bitmap = null;
                try {
                    bitmap = grab(view, url, positionMs, width, height);
                } catch (Exception e) {
                    Logger.error(TAG, "capture " + id + " failed: " + e);
                }
                // With no callback the capture still runs, and its result is simply dropped.
                if (callback == null) {
                    return;
                }
                if (bitmap == null) {
                    callback.onCaptureFailed(id, ERR_CAPTURE_FAILED);
                } else {
                    // Width and height come from the bitmap, not the request, so a request of 0
                    // reports the view's own size; costMs counts from the start of the pool task,
                    // so a grab that starts at 1000 ms elapsed and ends at 1040 reports 40.
                    callback.onCaptureSucceed(id, positionMs, bitmap.getWidth(), bitmap.getHeight(), bitmap,
                            SystemClock.elapsedRealtime() - start);
                }
            }
        });
        return id;
    }

    public int captureFromTextureView(CaptureCallback callback, View view, String url, int format, long positionMs,
                                      int width, int height, int quality) {
        return captureImage(callback, view, url, format, positionMs, width, height, quality);
    }

    /** The frame to hand out, or null. */
    protected Bitmap grab(View view, String url, long positionMs, int width, int height) throws Exception {
        // Any other view gives null, which captureImage reports as ERR_CAPTURE_FAILED.
        if (!(view instanceof TextureView)) {
            return null;
        }
        TextureView textureView = (TextureView) view;
        // Both sides must be positive to scale: asking for 640x0 falls back to the view's own
        // size.
        return width > 0 && height > 0 ? textureView.getBitmap(width, height) : textureView.getBitmap();
    }
}
