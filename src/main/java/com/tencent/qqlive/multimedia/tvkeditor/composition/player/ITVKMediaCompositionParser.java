package com.tencent.qqlive.multimedia.tvkeditor.composition.player;

import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKAudioMix;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaComposition;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaTrackClip;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKVideoComposition;

/** Turns what a player is given to play (an address, clips or a composition) into what it opens. */
public interface ITVKMediaCompositionParser {

    void init(ITVKMediaTrackClip mediaTrackClip);

    void init(ITVKMediaComposition mediaComposition);

    void init(ITVKMediaComposition mediaComposition, ITVKVideoComposition videoComposition, ITVKAudioMix audioMix);

    void init(ITVKMediaTrackClip videoClip, ITVKMediaTrackClip audioClip);

    /**
     * An address played from startPostion to endPostion; this is parser type 0.
     */
    void init(String source, long startPostion, long endPostion);

    /** 0 an address, 1 a composition, 2 a video clip, 3 an audio clip, 4 a video and an audio clip. */
    int getParserType();

    String getDataSource();

    long getStartTime();

    long getEndTime();

    long getDuration();

    int getRenderWidth();

    int getRenderHeight();

    int getFramePerSecond();

    /**
     * A clip played alone gets the default mode, which TVKDefaultScaleStrategy gives as 1.
     */
    int getRenderMode();

    void updateVideoComposition(ITVKVideoComposition videoComposition);

    void updateAudioMix(ITVKAudioMix audioMix);
}
