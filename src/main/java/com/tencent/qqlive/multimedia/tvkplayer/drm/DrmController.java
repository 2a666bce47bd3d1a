/*
 * Defines the contract a player uses to obtain a MediaCrypto for protected playback: configure the
 * license server and listener, open a session from a key tag, then poll for the crypto object.
 */
package com.tencent.qqlive.multimedia.tvkplayer.drm;

import android.media.MediaCrypto;
import android.support.annotation.NonNull;

public interface DrmController {

    void setUserAgent(String userAgent);

    void setLicenseUrl(@NonNull String licenseUrl);

    void setHighSecurity(boolean highSecurity);

    void setListener(DrmListener listener);

    void setProperty(String key, String value);

    void openSession(@NonNull String xkey);

    @android.support.annotation.Nullable
    MediaCrypto getMediaCrypto() throws IllegalAccessException;

    void closeSession();

    void release();

    interface DrmListener {
        void onReady();
        void onError(@NonNull Exception e);
    }
}
