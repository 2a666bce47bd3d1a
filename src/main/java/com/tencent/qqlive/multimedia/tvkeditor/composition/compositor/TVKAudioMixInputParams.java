package com.tencent.qqlive.multimedia.tvkeditor.composition.compositor;

import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKAudioMixInputParams;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaTrack;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKVideoInstruction;

import java.util.ArrayList;
import java.util.List;

/** The volume of one audio track: a global volume (1 leaves it as it is) and volume ramps over time. */
public class TVKAudioMixInputParams implements ITVKAudioMixInputParams {
    private final ITVKMediaTrack mTrack;
    /**
     * With no setVolume call, a track keeps its volume.
     */
    private float mVolume = 1;
    private final List<VolumeRamp> mVolumeRampList = new ArrayList<VolumeRamp>();

    public TVKAudioMixInputParams(ITVKMediaTrack track) {
        mTrack = track;
    }

    @Override
    public ITVKMediaTrack getTrack() {
        return mTrack;
    }

    public float getVolume() {
        return mVolume;
    }

    public void setVolume(float volume) {
        // Not range-checked; the value is kept as given.
        mVolume = volume;
    }

    /** The volume goes from startVolume to endVolume over the range of the track's timeline. */
    public void addVolumeRamp(float startVolume, float endVolume, ITVKVideoInstruction.TimeRange timeRange) {
        // Ramps are kept in the order they are added. Overlapping ranges are neither merged nor
        // refused.
        mVolumeRampList.add(new VolumeRamp(startVolume, endVolume, timeRange));
    }

    public List<VolumeRamp> getVolumeRampList() {
        // The live list, not a copy: adding to it changes this track's ramps.
        return mVolumeRampList;
    }

    public static class VolumeRamp {
        public final float mStartVolume;
        public final float mEndVolume;
        /**
         * The range object is held, not copied; its public fields can still change after the ramp
         * is made.
         */
        public final ITVKVideoInstruction.TimeRange mTimeRange;

        public VolumeRamp(float startVolume, float endVolume, ITVKVideoInstruction.TimeRange timeRange) {
            mStartVolume = startVolume;
            mEndVolume = endVolume;
            mTimeRange = timeRange;
        }
    }
}
