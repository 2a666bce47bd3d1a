package com.tencent.qqlive.multimedia.tvkeditor.record.common;

/**
 * The video pts of a recording: the frames' capture times (ns) counted from the first frame, in us;
 * a frame not later than the last one gets -1 (not encoded).
 */
public class TVKVideoPtsProducer {
    private final long frameIntervalUs;
    private long firstRawPtsNs = -1;
    private long lastPtsUs = -1;

    public TVKVideoPtsProducer(int frameRate) {
        // 1000000 / 30 gives 33333 us; a rate of 0 or less gives 0.
        frameIntervalUs = frameRate > 0 ? 1000000L / frameRate : 0;
    }

    public long getBestPtsUs(long rawPtsNs) {
        if (firstRawPtsNs < 0) {
            firstRawPtsNs = rawPtsNs;
        }
        // Counted from the first frame, ns to us: 33,366,000 ns after it gives 33366.
        long ptsUs = (rawPtsNs - firstRawPtsNs) / 1000;
        if (ptsUs <= lastPtsUs) {
            return -1;
        }
        lastPtsUs = ptsUs;
        return ptsUs;
    }

    /** One frame after the last: the end frame's pts. */
    public long calculateNextPtsUs() {
        // Before any frame lastPtsUs is -1; max makes the end pts one interval, e.g. 33333.
        lastPtsUs = Math.max(lastPtsUs, 0) + frameIntervalUs;
        return lastPtsUs;
    }
}
