package com.tencent.qqlive.multimedia.tvkplayer.drm;

/**
 * A ChinaDRM key request the device's DRM plugin reported as failed, with its error code.
 */
public class KeyRequestException extends Exception {
    /**
     * The code goes only into the message; it is not kept as a field.
     */
    public KeyRequestException(int errCode) {
        super("ChinaDRM key request failed, error code " + errCode);
    }
}
