package com.tencent.qqlive.multimedia.tvkplayer.drm.drm;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opens the DRM sessions of one scheme on a MediaDrm, sending their requests through the
 * callback, and tells the listeners on their handlers when a session's keys are loaded or it
 * fails. Without multiSession every acquire shares the first open session.
 */
@TargetApi(18)
public class DefaultDrmSessionManager<T extends MediaCryptoWrapper> {

    /** The session events in the form ChinaDRM's DummyDrm listens to. */
    public interface DrmSessionManagerListener {
        void onKeysReady();

        void onError(Exception e);
    }

    /**
     * Retries after the first send, so a key request is sent up to 4 times.
     */
    private static final int INITIAL_DRM_REQUEST_RETRY_COUNT = 3;

    final UUID uuid;
    final MediaDrmWrapper mediaDrm;
    final DrmRequestCallback callback;
    final HashMap<String, String> optionalKeyRequestParameters;
    final int initialDrmRequestRetryCount;
    private final boolean multiSession;
    /**
     * A plain list: acquireSession and releaseSession take no lock.
     */
    private final List<DrmSession<T>> sessions = new ArrayList<>();
    /**
     * Concurrent because dispatch iterates it from a session's looper. Adding the same listener
     * again replaces its handler.
     */
    private final Map<DrmSessionListener, Handler> listeners = new ConcurrentHashMap<>();

    public DefaultDrmSessionManager(UUID uuid, MediaDrmWrapper mediaDrm, DrmRequestCallback callback,
                                    HashMap<String, String> optionalKeyRequestParameters, boolean multiSession,
                                    int initialDrmRequestRetryCount) {
        this.uuid = uuid;
        this.mediaDrm = mediaDrm;
        this.callback = callback;
        this.optionalKeyRequestParameters = optionalKeyRequestParameters;
        this.multiSession = multiSession;
        this.initialDrmRequestRetryCount = initialDrmRequestRetryCount;
    }

    /** One shared session; the listener hears its events on eventHandler. */
    public DefaultDrmSessionManager(UUID uuid, MediaDrmWrapper mediaDrm, DrmRequestCallback callback,
                                    HashMap<String, String> optionalKeyRequestParameters, Handler eventHandler,
                                    final DrmSessionManagerListener eventListener) {
        // Not multi-session: every acquire after the first shares one session.
        this(uuid, mediaDrm, callback, optionalKeyRequestParameters, false, INITIAL_DRM_REQUEST_RETRY_COUNT);
        // With either one null, no listener is added and events go unheard.
        if (eventHandler != null && eventListener != null) {
            addListener(eventHandler, new DrmSessionListener() {
                @Override
                public void onSessionReady() {
                    eventListener.onKeysReady();
                }

                @Override
                public void onSessionError(Exception e) {
                    eventListener.onError(e);
                }

                // Not passed on: dispatch only ever reports ready or error.
                @Override
                public void onExpirationUpdated() {
                }

                @Override
                public void onKeyStatusChanged() {
                }
            });
        }
    }

    public void setPropertyString(String key, String value) {
        mediaDrm.setPropertyString(key, value);
    }

    public void addListener(Handler handler, DrmSessionListener listener) {
        listeners.put(listener, handler);
    }

    public void removeListener(DrmSessionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Opens a session for the init data of this manager's scheme; the key request runs on the
     * looper. Failures are reported to the listeners, not thrown.
     */
    public DrmSession<T> acquireSession(Looper looper, DrmInitData drmInitData) {
        // The shared session's init data is kept; drmInitData of later calls is ignored.
        if (!multiSession && !sessions.isEmpty()) {
            DrmSession<T> session = sessions.get(0);
            session.acquire();
            return session;
        }
        // get() may return null. The session then reports the error to the listeners instead of
        // throwing.
        DrmSession<T> session = new DrmSession<>(this, looper, drmInitData.get(uuid));
        sessions.add(session);
        // Listed before open, so a session that fails stays in the list until it is released.
        session.open();
        return session;
    }

    public void releaseSession(DrmSession<T> session) {
        // Removed only once its last holder has released it.
        if (session.release()) {
            sessions.remove(session);
        }
    }

    /** Keys loaded when error is null, else the session failed with it. */
    void dispatch(final Exception error) {
        // One post per listener on its own handler. A listener removed after the post still gets
        // that event.
        for (final Map.Entry<DrmSessionListener, Handler> listener : listeners.entrySet()) {
            listener.getValue().post(new Runnable() {
                @Override
                public void run() {
                    if (error == null) {
                        listener.getKey().onSessionReady();
                    } else {
                        listener.getKey().onSessionError(error);
                    }
                }
            });
        }
    }
}
