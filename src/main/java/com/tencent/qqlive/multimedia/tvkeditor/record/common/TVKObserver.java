package com.tencent.qqlive.multimedia.tvkeditor.record.common;

/** Receives the events of a TVKObservable it was added to. */
public interface TVKObserver {

    /**
     * sender is the TVKObservable delivering the event; args arrive as passed to its notify.
     */
    void notify(Object sender, int event, Object... args);
}
