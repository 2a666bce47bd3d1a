package com.tencent.qqlive.multimedia.tvkplayer.drm.drm;

/**
 * Events of the sessions of a DefaultDrmSessionManager, called on the handler the listener was
 * added with.
 */
public interface DrmSessionListener {
    /** The session's keys are loaded. */
    void onSessionReady();

    /**
     * The session failed; the exception carries the cause.
     */
    void onSessionError(Exception e);

    void onExpirationUpdated();

    void onKeyStatusChanged();
}
