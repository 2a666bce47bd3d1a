package com.tencent.qqlive.multimedia.tvkeditor.composition;

import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaTrackClip;

import java.io.Serializable;

/**
 * What the clips that are not read from local files (a gap, online files) share: id, media type,
 * the cut and the timeline length. Times in ms.
 */
abstract class TVKBaseTrackClip implements ITVKMediaTrackClip, Serializable {
    private final int mClipId;
    private final int mClipType;
    protected long mStartTime;
    protected long mEndTime;
    /**
     * 0 means "not scaled": the timeline length is then the cut.
     */
    protected long mScaleDurationMs;

    TVKBaseTrackClip(int type) {
        mClipType = type;
        // Ids are counted per type, so clips of different types can share an id.
        mClipId = TVKMediaCompositionHelper.generateTrackClipId(type);
    }

    @Override
    public int getClipId() {
        return mClipId;
    }

    /** A start below 0 is 0 and an end of 0 or less the whole length. */
    @Override
    public void setCutTimeRange(long startTimeMs, long endTimeMs) {
        // Example: with an original length of 10000, (-5, 0) becomes 0..10000 and (3000, 2000)
        // throws.
        startTimeMs = Math.max(startTimeMs, 0);
        if (endTimeMs <= 0) {
            endTimeMs = getOriginalDuration();
        }
        // The end must not pass the original length and must come after the start, so an empty cut
        // is refused.
        if (endTimeMs > getOriginalDuration() || startTimeMs >= endTimeMs) {
            throw new IllegalArgumentException("setCutTimeRange: range out of the clip");
        }
        mStartTime = startTimeMs;
        mEndTime = endTimeMs;
    }

    @Override
    public void scaleTimeDuration(long scaleDurationMs) {
        // Zero and below are refused, so a stored 0 can only mean "not scaled".
        if (scaleDurationMs <= 0) {
            throw new IllegalArgumentException("scale duration ms can not be less than 0");
        }
        mScaleDurationMs = scaleDurationMs;
    }

    @Override
    public long getStartTime() {
        return mStartTime;
    }

    @Override
    public long getEndTime() {
        return mEndTime;
    }

    @Override
    public long getTimelineDuration() {
        // Example: a cut of 2000..5000 gives 3000; scaled to 6000, it gives 6000 whatever the cut.
        return mScaleDurationMs == 0 ? mEndTime - mStartTime : mScaleDurationMs;
    }

    @Override
    public int getMediaType() {
        return mClipType;
    }

    /** A copy keeps the cut and freezes the timeline length as its scale. */
    protected ITVKMediaTrackClip keepTimes(TVKBaseTrackClip copy) {
        copy.mStartTime = mStartTime;
        copy.mEndTime = mEndTime;
        // The copy keeps showing this clip's length even if its own cut is changed later.
        copy.mScaleDurationMs = getTimelineDuration();
        return copy;
    }
}
