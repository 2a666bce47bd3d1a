package com.tencent.qqlive.multimedia.tvkplayer.imagecapture.callback;

import android.graphics.Bitmap;

/** The result of one capture by ImageCapturer or SurfaceCapturer, on the capture thread. */
public interface CaptureCallback {
    /**
     * width and height are the bitmap's; costMs is time spent on the pool thread.
     */
    void onCaptureSucceed(int id, long positionMs, int width, int height, Bitmap bitmap, long costMs);

    void onCaptureFailed(int id, int errCode);
}
