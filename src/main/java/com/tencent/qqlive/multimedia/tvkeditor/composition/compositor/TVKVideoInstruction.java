/*
 * Holds one time range of video effects as a mutable value: the range is fixed at construction,
 * while the background color and the per-track instructions can change afterwards.
 */
package com.tencent.qqlive.multimedia.tvkeditor.composition.compositor;

import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKVideoInstruction;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKVideoTrackInstruction;

import java.util.ArrayList;
import java.util.List;

/** The built-in instruction: a background color and the effects of each video track over a time range. */
public class TVKVideoInstruction implements ITVKVideoInstruction {
    private final TimeRange mTimeRange;
    /**
     * Stays 0 until setBackgroundColor is called.
     */
    private int mBackgroundColor;
    /**
     * Kept in insertion order with no null or duplicate check, and getAllTrackInstructions returns
     * this same list, so a caller adding to it changes this instruction.
     */
    private final List<ITVKVideoTrackInstruction> mTrackInstructions = new ArrayList<ITVKVideoTrackInstruction>();

    public TVKVideoInstruction(TimeRange timeRange) {
        mTimeRange = timeRange;
    }

    @Override
    public TimeRange getTimeRange() {
        return mTimeRange;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void addTrackInstruction(ITVKVideoTrackInstruction trackInstruction) {
        mTrackInstructions.add(trackInstruction);
    }

    public List<ITVKVideoTrackInstruction> getAllTrackInstructions() {
        return mTrackInstructions;
    }
}
