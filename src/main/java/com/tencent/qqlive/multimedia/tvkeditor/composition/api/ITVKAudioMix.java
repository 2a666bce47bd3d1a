package com.tencent.qqlive.multimedia.tvkeditor.composition.api;

import java.util.List;

/** The volume settings of a composition's audio tracks, one input params per track. */
public interface ITVKAudioMix {

    /**
     * Each entry names its track through getTrack().
     */
    List<ITVKAudioMixInputParams> getAllAudioMixInputParams();

    void removeAllAudioMixInputParams();
}
