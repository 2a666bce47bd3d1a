package com.tencent.qqlive.multimedia.tvkplayer.drm.drm;

/**
 * The device cannot create a MediaDrm for the requested scheme.
 */
public class UnsupportedDrmException extends Exception {
    /**
     * The cause is whatever the MediaDrm constructor threw.
     */
    public UnsupportedDrmException(Throwable cause) {
        super(cause);
    }
}
