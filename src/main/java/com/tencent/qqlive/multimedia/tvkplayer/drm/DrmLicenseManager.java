/*
 * Implements DrmController on top of a MediaDrmWrapper: the constructor creates the DRM object,
 * the setters only store configuration, and the first openSession builds a
 * DefaultDrmSessionManager with an HTTP license callback and its own handler thread. openSession
 * parses the key tag into DrmInitData and acquires a session, and session callbacks on that thread
 * move the state from open to ready or error and notify the listener. getMediaCrypto reads that
 * state to choose between throwing, returning null and returning the crypto. Session methods and
 * callbacks synchronize on this instance; the setters do not.
 */
package com.tencent.qqlive.multimedia.tvkplayer.drm;

import android.annotation.SuppressLint;
import android.media.MediaCrypto;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkplayer.drm.drm.DefaultDrmSessionManager;
import com.tencent.qqlive.multimedia.tvkplayer.drm.drm.DrmInitData;
import com.tencent.qqlive.multimedia.tvkplayer.drm.drm.DrmSession;
import com.tencent.qqlive.multimedia.tvkplayer.drm.drm.DrmSessionListener;
import com.tencent.qqlive.multimedia.tvkplayer.drm.drm.HttpDrmCallback;
import com.tencent.qqlive.multimedia.tvkplayer.drm.drm.MediaCryptoWrapper;
import com.tencent.qqlive.multimedia.tvkplayer.drm.drm.MediaDrmWrapper;
import com.tencent.qqlive.multimedia.tvkplayer.drm.drm.UnsupportedDrmException;
import com.tencent.qqlive.multimedia.tvkplayer.drm.util.KeyTagParser;

import java.io.IOException;
import java.util.UUID;

@SuppressLint("NewApi")
public class DrmLicenseManager
        implements DrmSessionListener, DrmController {
    private MediaDrmWrapper mediaDrm;
    private DefaultDrmSessionManager<MediaCryptoWrapper> sessionManager;
    private DrmSession<MediaCryptoWrapper> session;
    private Handler handler;
    private HandlerThread handlerThread;

    // drm config
    private UUID uuid;
    private String licenseUrl;
    private String userAgent;
    private boolean highSecurity;
    private DrmListener listener;
    private String tag = "DefaultDrmSessionMgrImpl";

    private final static int STATE_UNKNOWN = 0;
    private final static int STATE_OPEN = 1;
    private final static int STATE_READY = 2;
    private final static int STATE_ERROR = 3;
    /**
     * Moves from UNKNOWN to OPEN on openSession, from OPEN to READY or ERROR on session callbacks,
     * and back to UNKNOWN on closeSession; callbacks change it only while it is OPEN, so a
     * callback after close leaves it alone.
     */
    private int state = STATE_UNKNOWN;

    public DrmLicenseManager(@NonNull UUID uuid) throws UnsupportedDrmException {
        // init mediaDrm
        mediaDrm = MediaDrmWrapper.newInstance(uuid);
        this.uuid = uuid;
        Logger.e(tag, "MediaDrm created successfully.");
    }

    @Override public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override public void setLicenseUrl(@NonNull String licenseUrl) {
        this.licenseUrl = licenseUrl;
    }

    @Override public void setHighSecurity(boolean highSecurity) {
        this.highSecurity = highSecurity;
    }

    @Override public void setListener(DrmListener listener) {
        this.listener = listener;
    }

    @Override public void setProperty(String key, String value) {
    }

    @Override public synchronized void openSession(@NonNull String xkey) {
        if (mediaDrm == null) {
            throw new IllegalStateException("MediaDrm has been released.");
        }
        // The manager, handler and thread are built once and reused by later openSession calls, so
        // a license URL, user agent or security flag set after the first open has no effect on
        // them.
        if (sessionManager == null) {
            // init sessionManager
            if (TextUtils.isEmpty(licenseUrl)) {
                throw new IllegalArgumentException("illegal license url");
            }
            HttpDrmCallback mediaDrmCallback = new HttpDrmCallback(userAgent, licenseUrl);
            DefaultDrmSessionManager<MediaCryptoWrapper> sessionManager = new DefaultDrmSessionManager<>(uuid,
                    mediaDrm,
                    mediaDrmCallback, null, false, 3);
            if (!highSecurity) {
                sessionManager.setPropertyString("securityLevel", "L3");
            }
            // init handler && thread
            HandlerThread handlerThread = new HandlerThread("TVK_DRM");
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());
            // Session callbacks are delivered through this handler, so they run on the TVK_DRM
            // thread rather than on the caller's thread.
            sessionManager.addListener(handler, this);
            // The fields are assigned only after the steps above succeed, so an exception before
            // this point leaves sessionManager null and the next call repeats the setup.
            this.sessionManager = sessionManager;
            this.handler = handler;
            this.handlerThread = handlerThread;
        }

        // check
        if (TextUtils.isEmpty(xkey)) {
            throw new IllegalArgumentException("illegal EXT-X-KEY tag.");
        }
        // add header
        if (!xkey.contains("#EXT-X-KEY:")) {
            xkey = "#EXT-X-KEY:" + xkey;
        }

        // parse xkey
        DrmInitData drmInitData = null;
        try {
            drmInitData = KeyTagParser.parse(xkey);
        } catch (IOException e) {
            Logger.printException(tag, e);
            throw new IllegalArgumentException("parse xkey err.");
        }
        // A parse that throws and a parse that returns null both reach the caller as the same
        // IllegalArgumentException.
        if (drmInitData == null) {
            Logger.e(tag, "parse xkey err.");
            throw new IllegalArgumentException("parse xkey err.");
        }
        session = sessionManager.acquireSession(handlerThread.getLooper(), drmInitData);
        // OPEN is set only after a session was acquired; readiness arrives later through
        // onSessionReady on the handler thread.
        state = STATE_OPEN;
    }

    @android.support.annotation.Nullable
    @Override public synchronized MediaCrypto getMediaCrypto() throws IllegalAccessException {
        // Callers poll this method: null means the license is still loading, while an exception
        // means no session is open or loading failed.
        if (state == STATE_UNKNOWN) {
            throw new IllegalAccessException("unknown err.");
        } else if (state == STATE_ERROR) {
            throw new IllegalAccessException("load err.");
        } else if (state == STATE_OPEN) {
            Logger.d(tag, "no ready");
            return null;
        } else {
            try {
                return session.getMediaCrypto().getWrappedMediaCrypto();
            } catch (Exception e) {
                throw new IllegalAccessException("unknown err.");
            }
        }
    }

    @Override public synchronized void closeSession() {
        // The state is reset before anything else so that a later callback for the old session no
        // longer changes it.
        state = STATE_UNKNOWN;
        // Calling this before openSession or a second time returns here without effect.
        if (sessionManager == null || session == null) {
            return;
        }
        sessionManager.releaseSession(session);
        session = null;
    }

    @Override public void release() {
        synchronized (this) {
            // Without a session manager no handler thread was created, so only the DRM object has
            // to be released.
            if (sessionManager == null) {
                if (mediaDrm != null) {
                    mediaDrm.release();
                    mediaDrm = null;
                }
                return;
            }
            sessionManager.removeListener(this);
            if (session != null) {
                sessionManager.releaseSession(session);
            }
            sessionManager = null;
            // Posted callbacks still pending are discarded before the thread is quit and mediaDrm
            // is released.
            handler.removeCallbacksAndMessages(null);
            handlerThread.quit();
            mediaDrm.release();
            mediaDrm = null;
        }
        Logger.e(tag, "MediaDrm released.");
    }

    @Override public void onSessionReady() {
        // The listener is read under the lock but invoked after leaving it, so the lock is not
        // held while listener code runs.
        DrmListener l;
        synchronized (this) {
            if (state == STATE_OPEN) {
                state = STATE_READY;
            }
            l = listener;
        }
        if (l != null) {
            l.onReady();
        }
    }

    @Override public void onSessionError(Exception e) {
        Logger.printException(tag, e);
        DrmListener l;
        synchronized (this) {
            // Only an OPEN state becomes ERROR, but the listener is told of every error, including
            // ones that arrive after closeSession.
            if (state == STATE_OPEN) {
                state = STATE_ERROR;
            }
            l = listener;
        }
        if (l != null) {
            l.onError(e);
        }
    }

    @Override public void onExpirationUpdated() {

    }

    @Override public void onKeyStatusChanged() {

    }
}
