package com.tencent.qqlive.multimedia.tvkmonet.api;

/**
 * The effects process a player hands the app through getProcess().
 */
public interface ITVKPlayerProcess {
}
