package com.tencent.qqlive.multimedia.tvkeditor.record.common;

/**
 * The audio pts of a recording: the chunks' capture times (ns) counted from the video's first frame
 * (or the first chunk when there is no video), in us, each at least one frame of samples after the
 * last.
 */
public class TVKAudioPtsProducer {
    private final long frameDurationUs;
    private long startSysTimeNs;
    /**
     * -1 means no chunk has come yet, so the first chunk is not pushed forward.
     */
    private long lastPtsUs = -1;

    public TVKAudioPtsProducer(int sampleRate, int samplesPerFrame) {
        // Example: 1024 samples at 44100 Hz give 23219 us (integer division). A rate of 0 or less
        // gives 0, so pts then only stop going backwards.
        frameDurationUs = sampleRate > 0 ? samplesPerFrame * 1000000L / sampleRate : 0;
    }

    /** The video's first frame time (ns); 0 when no video frame came. */
    public void setVideoStartSysTime(long startSysTimeNs) {
        // A later call replaces the start; pts already given are not recalculated.
        this.startSysTimeNs = startSysTimeNs;
    }

    public long getBestPtsUs(long rawPtsNs) {
        // With no video start set, the first chunk's time becomes zero.
        if (startSysTimeNs == 0) {
            startSysTimeNs = rawPtsNs;
        }
        // Chunks captured before the video's first frame are clamped to 0, then pushed forward by
        // the frame rule below.
        long ptsUs = Math.max(0, (rawPtsNs - startSysTimeNs) / 1000);
        // Example: last pts 100000 and frame 23219; a chunk at 110000 becomes 123219, so chunks
        // never overlap.
        if (lastPtsUs >= 0 && ptsUs < lastPtsUs + frameDurationUs) {
            ptsUs = lastPtsUs + frameDurationUs;
        }
        lastPtsUs = ptsUs;
        return ptsUs;
    }

    /** One frame after the last: the end frames' pts. */
    public long getCalculatedPtsUs() {
        // Before any chunk this gives one frame duration; each call moves the pts one frame
        // further.
        lastPtsUs = Math.max(lastPtsUs, 0) + frameDurationUs;
        return lastPtsUs;
    }
}
