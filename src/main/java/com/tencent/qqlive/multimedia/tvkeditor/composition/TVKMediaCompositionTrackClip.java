package com.tencent.qqlive.multimedia.tvkeditor.composition;

import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaTrackClip;

import java.util.Collections;

/** A clip over one local file: a multi-file clip of one file, written as a plain clip. */
public class TVKMediaCompositionTrackClip extends TVKMultiTrackClip {

    /**
     * Start 0 and end -1 are passed on to the multi-file clip as its default cut.
     */
    public TVKMediaCompositionTrackClip(String filePath, int type) {
        this(filePath, type, 0, -1);
    }

    public TVKMediaCompositionTrackClip(String filePath, int type, long startTime, long endTime) {
        super(Collections.singletonList(filePath), type, startTime, endTime);
    }

    /** The copy keeps the cut and the timeline length, as a multi-file clip's copy does. */
    @Override
    public ITVKMediaTrackClip clone(int newClipType) {
        // Only video (1) and audio (2) copies are made; any other type gives null, as the
        // interface says.
        if (newClipType != 1 && newClipType != 2) {
            return null;
        }
        TVKMediaCompositionTrackClip clip = new TVKMediaCompositionTrackClip(getFilePath(), newClipType, mStartTime, mEndTime);
        // Set after construction so a scaled clip's copy keeps its timeline length rather than the
        // cut's.
        clip.mScaleDurationMs = getTimelineDuration();
        return clip;
    }
}
