/*
 * Replaces only the frame step of ImageCapturer, keeping its ids, pool thread and callback path,
 * so a capture reads the media at url rather than the view, which is ignored here.
 */
package com.tencent.qqlive.multimedia.tvkplayer.imagecapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.tencent.qqlive.multimedia.tvkcommon.utils.UrlUtils;

import java.util.HashMap;

/**
 * Captures the frame at a position of the media itself, for displays whose pixels cannot be read
 * (a SurfaceView): the url is decoded with MediaMetadataRetriever.
 */
public class SurfaceCapturer extends ImageCapturer {
    private static SurfaceCapturer instance;

    public static synchronized SurfaceCapturer getInstance(Context context) {
        if (instance == null) {
            instance = new SurfaceCapturer();
        }
        return instance;
    }

    @Override
    protected Bitmap grab(View view, String url, long positionMs, int width, int height) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (UrlUtils.isNetworkUrl(url)) {
                // A network URL goes through the overload that takes request headers, here an
                // empty map.
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            // The retriever works in microseconds, so 1500 ms becomes 1500000; OPTION_CLOSEST_SYNC
            // takes the nearest sync frame, which need not be the exact position.
            Bitmap frame = retriever.getFrameAtTime(positionMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            // Scaled only when both sides are positive; a null frame is passed on and reported as
            // a capture failure.
            return frame == null || width <= 0 || height <= 0 ? frame : Bitmap.createScaledBitmap(frame, width, height, true);
        } finally {
            // Released in finally, so the retriever's native resources are freed even when
            // setDataSource or the decode throws.
            retriever.release();
        }
    }
}
