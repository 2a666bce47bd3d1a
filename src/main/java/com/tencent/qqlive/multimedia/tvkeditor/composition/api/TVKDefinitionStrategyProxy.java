package com.tencent.qqlive.multimedia.tvkeditor.composition.api;

/**
 * The output size of a composition that has no video composition to give one: the size of its
 * first video clip as it is shown (width and height swapped for a clip turned by 90 or 270
 * degrees).
 */
public class TVKDefinitionStrategyProxy {
    /**
     * One shared instance; it holds no state, so every caller can use it.
     */
    private static final TVKDefinitionStrategyProxy INSTANCE = new TVKDefinitionStrategyProxy();

    public static TVKDefinitionStrategyProxy getInstance() {
        return INSTANCE;
    }

    /** 0 x 0 when the composition has no video clip with a size. */
    public Definition convertFirstVideoDefinition(ITVKMediaComposition composition) {
        Definition definition = new Definition();
        // A null composition or a null track list gives 0 x 0 rather than failing.
        if (composition == null || composition.getAllVideoTracks() == null) {
            return definition;
        }
        for (ITVKMediaTrack track : composition.getAllVideoTracks()) {
            // Tracks and clips are searched in order. The first clip with a positive width and
            // height decides, and later clips are ignored.
            for (ITVKMediaTrackClip clip : track.getAllTrackClips()) {
                ITVKMediaTrackClip.MediaInfo info = clip.getMediaInfo();
                if (info == null || info.videoWidth <= 0 || info.videoHeight <= 0) {
                    continue;
                }
                // Example: a 1920 x 1080 clip turned 90 degrees gives 1080 x 1920. Other rotation
                // values, such as -90 or 180, keep the width and height as they are.
                boolean turned = info.videoRotation == 90 || info.videoRotation == 270;
                definition.width = turned ? info.videoHeight : info.videoWidth;
                definition.height = turned ? info.videoWidth : info.videoHeight;
                return definition;
            }
        }
        return definition;
    }

    public static class Definition {
        public int width;
        public int height;
    }
}
