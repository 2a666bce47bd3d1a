package com.tencent.qqlive.multimedia.tvkeditor.composition.api;

import java.util.List;

/** The tracks an edit plays or exports together. */
public interface ITVKMediaComposition {

    /**
     * Returns the new track; clips are then added to it.
     */
    ITVKMediaTrack addVideoTrack();

    ITVKMediaTrack addAudioTrack();

    List<ITVKMediaTrack> getAllVideoTracks();

    List<ITVKMediaTrack> getAllAudioTracks();

    /** The composition's length in ms. */
    long getDuration();

    void release();
}
