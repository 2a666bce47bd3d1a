package com.tencent.qqlive.multimedia.tvkeditor.composition.strategy;

/** The render mode of a composition played without a video composition to give one. */
public class TVKDefaultScaleStrategy {
    private static final TVKDefaultScaleStrategy INSTANCE = new TVKDefaultScaleStrategy();

    public static TVKDefaultScaleStrategy getInstance() {
        return INSTANCE;
    }

    /** The mode the parser gives a clip played alone. */
    public int getScaleMode() {
        // Always 1, whatever the clip.
        return 1;
    }
}
