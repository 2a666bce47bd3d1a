package com.tencent.qqlive.multimedia.tvkcommon.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/** The decoded logo images of this process, by key, up to 4 MB (least recently used go first). */
public class BitmapCache {
    private static final BitmapCache INSTANCE = new BitmapCache();

    /**
     * sizeOf counts bytes, so the limit is 4 MB of pixels, not 4 entries. For example, a 512x512
     * ARGB_8888 logo takes 1 MB, so four fit. A single bitmap over 4 MB is evicted as soon as it
     * is put.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static BitmapCache getInstance() {
        return INSTANCE;
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }
}
