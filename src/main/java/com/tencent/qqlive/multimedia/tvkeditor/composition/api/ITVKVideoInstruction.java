package com.tencent.qqlive.multimedia.tvkeditor.composition.api;

/** The effects of a time range of the composition. */
public interface ITVKVideoInstruction {

    TimeRange getTimeRange();

    /** A span of the timeline, in ms. */
    class TimeRange {
        public long mStartTime;
        public long mEndTime;

        /**
         * Values are kept as given and not checked: an end before the start is not refused.
         */
        public TimeRange(long startTime, long endTime) {
            mStartTime = startTime;
            mEndTime = endTime;
        }
    }
}
