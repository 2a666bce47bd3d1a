package com.tencent.qqlive.multimedia.tvkmonet.api;

/**
 * The effects process a player hands the app through getProcess().
 */
public interface ITVKPlayerProcess {
    /** Starts the engine; 0 on success, -1 when it could not be started. */
    int prepare();

    /**
     * TVKPlayerEffect names its type and, for type 4, its tone-map parameters.
     */
    void addEffect(TVKPlayerEffect effect);

    void removeEffect(TVKPlayerEffect effect);
}
