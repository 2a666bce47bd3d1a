package com.tencent.qqlive.multimedia.tvkplayer.drm.drm;

import android.annotation.TargetApi;
import android.media.NotProvisionedException;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * One session of a DefaultDrmSessionManager. It opens the MediaDrm session on the caller's thread
 * (provisioning the device first when the device asks for it); the key request and its answer
 * run on the session's looper. The manager's listeners hear when the keys are loaded or the
 * session fails; a released session reports nothing more.
 */
@TargetApi(18)
public class DrmSession<T extends MediaCryptoWrapper> {
    private final DefaultDrmSessionManager<T> manager;
    private final DrmInitData.SchemeData schemeData;
    private final Handler handler;
    /**
     * Starts at 1 for the creator; acquire adds one and release takes one. It is volatile because
     * the looper reads it before dispatching.
     */
    private volatile int openCount = 1;
    private byte[] sessionId;
    private T mediaCrypto;

    DrmSession(DefaultDrmSessionManager<T> manager, Looper looper, DrmInitData.SchemeData schemeData) {
        this.manager = manager;
        this.schemeData = schemeData;
        handler = new Handler(looper);
    }

    /** Null until the MediaDrm session is open. */
    public T getMediaCrypto() {
        return mediaCrypto;
    }

    @SuppressWarnings("unchecked")
    void open() {
        // No MediaDrm session is opened, so a later release only drops the count.
        if (schemeData == null) {
            onError(new IllegalStateException("the media has no init data for " + manager.uuid));
            return;
        }
        try {
            // Runs on the caller's thread; only the key request goes to the looper.
            sessionId = manager.mediaDrm.openSession();
            // Unchecked: the wrapper must create crypto of type T.
            mediaCrypto = (T) manager.mediaDrm.createMediaCrypto(sessionId);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadKeys();
                }
            });
        } catch (NotProvisionedException e) {
            // Provisioning runs on the looper, then open() runs again there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    provision();
                }
            });
        } catch (Exception e) {
            onError(e);
        }
    }

    private void provision() {
        try {
            DrmRequest.ProvisionRequest request = manager.mediaDrm.getProvisionRequest();
            manager.mediaDrm.provideProvisionResponse(manager.callback.executeProvisionRequest(manager.uuid, request));
        } catch (Exception e) {
            onError(e);
            return;
        }
        open();
    }

    /** A request that fails with an IOException is sent again, up to the manager's retry count. */
    private void loadKeys() {
        try {
            DrmRequest.KeyRequest request = manager.mediaDrm.getKeyRequest(sessionId, schemeData.data,
                    schemeData.mimeType, manager.optionalKeyRequestParameters);
            byte[] response;
            // attempt counts from 0, so a retry count of 3 allows 4 sends. Exceptions other than
            // IOException fail at once.
            for (int attempt = 0; ; attempt++) {
                try {
                    response = manager.callback.executeKeyRequest(manager.uuid, request, null);
                    break;
                } catch (IOException e) {
                    if (attempt >= manager.initialDrmRequestRetryCount) {
                        throw e;
                    }
                }
            }
            manager.mediaDrm.provideKeyResponse(sessionId, response);
        } catch (Exception e) {
            onError(e);
            return;
        }
        // A fully released session reports nothing, even if its keys load.
        if (openCount > 0) {
            manager.dispatch(null);
        }
    }

    private void onError(Exception e) {
        if (openCount > 0) {
            manager.dispatch(e);
        }
    }

    void acquire() {
        openCount++;
    }

    /** True when the last holder released it and the MediaDrm session is closed. */
    boolean release() {
        if (--openCount > 0) {
            return false;
        }
        // Drops a pending loadKeys or provision so neither runs against a closed session.
        handler.removeCallbacksAndMessages(null);
        if (sessionId != null) {
            manager.mediaDrm.closeSession(sessionId);
            sessionId = null;
        }
        return true;
    }
}
