package com.tencent.qqlive.multimedia.tvkeditor.composition.api;

import java.util.List;

/** How a composition's video is rendered: size, frame rate, mode and the effects over time. */
public interface ITVKVideoComposition {

    int getFramePerSecond();

    int getVideoRenderWidth();

    int getVideoRenderHeight();

    int getRenderMode();

    boolean isEnableFaceDetector();

    /** Null when no one listens for composition info. */
    ITVKCompositionListener getCompositionListener();

    /**
     * Each instruction carries the effects of its own TimeRange of the timeline.
     */
    List<ITVKVideoInstruction> getAllVideoCompositionInstructions();

    void removeAllVideoCompositionInstructions();
}
