/*
 * Wraps one android.media.MediaDrm for a single scheme UUID and converts its key and provisioning
 * requests into DrmRequest objects, so sessions and callbacks work with those types. newInstance
 * is the only way to build one, and it turns any construction failure into
 * UnsupportedDrmException. A caller opens a session, uses its id for key requests, key responses
 * and the MediaCrypto, closes it, and calls release once the wrapper is done with.
 */
package com.tencent.qqlive.multimedia.tvkplayer.drm.drm;

import android.annotation.TargetApi;
import android.media.MediaCrypto;
import android.media.MediaDrm;

import java.util.HashMap;
import java.util.UUID;

/**
 * The device's MediaDrm for one scheme, in the request types the sessions and callbacks use.
 */
@TargetApi(18)
public class MediaDrmWrapper {
    /**
     * Kept because the MediaCrypto must be built with the same scheme UUID as the MediaDrm whose
     * session it decrypts with.
     */
    private final UUID uuid;
    private final MediaDrm mediaDrm;

    private MediaDrmWrapper(UUID uuid) throws Exception {
        this.uuid = uuid;
        mediaDrm = new MediaDrm(uuid);
    }

    /**
     * Throws UnsupportedDrmException when the device has no plugin for the scheme or cannot
     * create one.
     */
    public static MediaDrmWrapper newInstance(UUID uuid) throws UnsupportedDrmException {
        try {
            return new MediaDrmWrapper(uuid);
        } catch (Exception e) {
            // Any failure, checked or runtime, becomes UnsupportedDrmException, with the
            // platform's exception kept as its cause.
            throw new UnsupportedDrmException(e);
        }
    }

    public void setPropertyString(String key, String value) {
        mediaDrm.setPropertyString(key, value);
    }

    /** Throws NotProvisionedException when the device must be provisioned first. */
    public byte[] openSession() throws Exception {
        return mediaDrm.openSession();
    }

    public void closeSession(byte[] sessionId) {
        mediaDrm.closeSession(sessionId);
    }

    public MediaCryptoWrapper createMediaCrypto(byte[] sessionId) throws Exception {
        // The session id must come from openSession of this same wrapper, or the MediaCrypto has
        // no keys to decrypt with.
        return new MediaCryptoWrapper(new MediaCrypto(uuid, sessionId));
    }

    public DrmRequest.KeyRequest getKeyRequest(byte[] sessionId, byte[] initData, String mimeType,
                                               HashMap<String, String> optionalParameters) throws Exception {
        // Streaming keys are asked for rather than offline ones, so the licence is held only for
        // the life of the session.
        MediaDrm.KeyRequest request = mediaDrm.getKeyRequest(sessionId, initData, mimeType,
                MediaDrm.KEY_TYPE_STREAMING, optionalParameters);
        return new DrmRequest.KeyRequest(request.getData(), request.getDefaultUrl());
    }

    public void provideKeyResponse(byte[] sessionId, byte[] response) throws Exception {
        mediaDrm.provideKeyResponse(sessionId, response);
    }

    public DrmRequest.ProvisionRequest getProvisionRequest() {
        MediaDrm.ProvisionRequest request = mediaDrm.getProvisionRequest();
        // The platform's request is copied into DrmRequest's own type, so HttpDrmCallback can post
        // the data to the default URL it carries.
        return new DrmRequest.ProvisionRequest(request.getData(), request.getDefaultUrl());
    }

    public void provideProvisionResponse(byte[] response) throws Exception {
        mediaDrm.provideProvisionResponse(response);
    }

    public void release() {
        // The MediaDrm underneath is freed, so no other method of this wrapper may be called
        // afterwards.
        mediaDrm.release();
    }
}
