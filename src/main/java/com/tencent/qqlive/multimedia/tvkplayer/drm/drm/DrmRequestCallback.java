package com.tencent.qqlive.multimedia.tvkplayer.drm.drm;

import android.support.annotation.Nullable;

import java.util.UUID;

/**
 * Carries a DRM session's requests to the servers and returns their answers. Called on the
 * session's worker thread.
 */
public interface DrmRequestCallback {
    byte[] executeProvisionRequest(UUID uuid, DrmRequest.ProvisionRequest request) throws Exception;

    /**
     * DrmSession always passes null for mediaDrmHandler. DrmSession.loadKeys retries an
     * IOException; any other exception fails the session.
     */
    byte[] executeKeyRequest(UUID uuid, DrmRequest.KeyRequest request, @Nullable String mediaDrmHandler)
            throws Exception;
}
