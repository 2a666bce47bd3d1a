package com.tencent.qqlive.multimedia.tvkeditor.composition.api;

/** The volume settings of one audio track. */
public interface ITVKAudioMixInputParams {

    /**
     * The audio track these settings apply to; there is one params object per track.
     */
    ITVKMediaTrack getTrack();
}
