package com.tencent.qqlive.multimedia.tvkplayer.drm.drm;

/**
 * A request the device's DRM plugin made: the opaque data to send and the URL the plugin names
 * for it.
 */
public class DrmRequest {
    private final byte[] data;
    private final String defaultUrl;

    public DrmRequest(byte[] data, String defaultUrl) {
        this.data = data;
        this.defaultUrl = defaultUrl;
    }

    public byte[] getData() {
        return data;
    }

    public String getDefaultUrl() {
        return defaultUrl;
    }

    /** Asks the provisioning server for the device's certificate. */
    public static final class ProvisionRequest extends DrmRequest {
        /**
         * Separate types let DrmRequestCallback take provisioning and key requests through
         * separate methods.
         */
        public ProvisionRequest(byte[] data, String defaultUrl) {
            super(data, defaultUrl);
        }
    }

    /** Asks the licence server for the keys of a session. */
    public static final class KeyRequest extends DrmRequest {
        public KeyRequest(byte[] data, String defaultUrl) {
            super(data, defaultUrl);
        }
    }
}
