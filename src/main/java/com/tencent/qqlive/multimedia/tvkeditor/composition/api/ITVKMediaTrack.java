package com.tencent.qqlive.multimedia.tvkeditor.composition.api;

import java.util.List;

/** A track of a composition: its clips played one after another. Media type 1 is video, 2 audio. */
public interface ITVKMediaTrack {

    int getTrackId();

    int getMediaType();

    /** The sum of the clips' timeline durations, in ms. */
    long getTimelineDuration();

    /**
     * The clip plays after the track's earlier clips, since a track plays its clips one after
     * another.
     */
    void addTrackClip(ITVKMediaTrackClip clip);

    List<ITVKMediaTrackClip> getAllTrackClips();
}
