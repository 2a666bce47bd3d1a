package com.tencent.qqlive.multimedia.tvkplayer.drm.drm;

import android.media.MediaCrypto;

/**
 * The MediaCrypto of an open DRM session, which the player hands to its decoder.
 */
public class MediaCryptoWrapper {
    /**
     * Held as given; nothing in this class creates or releases it.
     */
    private final MediaCrypto mediaCrypto;

    public MediaCryptoWrapper(MediaCrypto mediaCrypto) {
        this.mediaCrypto = mediaCrypto;
    }

    public MediaCrypto getWrappedMediaCrypto() {
        return mediaCrypto;
    }
}
