package com.tencent.qqlive.multimedia.tvkeditor.composition.api;

import java.io.Serializable;

/**
 * One clip of a track: a cut of a media source, placed on the track's timeline. Times are in ms;
 * media type 1 is video, 2 audio.
 */
public interface ITVKMediaTrackClip {

    int getClipId();

    void setCutTimeRange(long startTimeMs, long endTimeMs);

    /**
     * The clip then takes scaleDurationMs on the timeline whatever its cut, and
     * getTimelineDuration returns it.
     */
    void scaleTimeDuration(long scaleDurationMs);

    String getFilePath();

    /** What a player opens for this clip. */
    String getUrl();

    long getStartTime();

    long getEndTime();

    /** The source's own length for the clip's media type. */
    long getOriginalDuration();

    /** The length the clip takes on the timeline: the cut, or the scaled length when set. */
    long getTimelineDuration();

    MediaInfo getMediaInfo();

    int getMediaType();

    /** A copy of the clip as the given media type (1 or 2); null for another type. */
    ITVKMediaTrackClip clone(int newClipType);

    /** The facts of a media file; durations in ms. */
    class MediaInfo implements Serializable, Cloneable {
        public String fileType;
        public long mediaDuration;

        public String videoCodecFormat;
        public int videoProfile;
        public int videoProfileLevel;
        public long videoDuration;
        public int videoBitrate;
        public int videoFrameRate;
        public int videoWidth;
        public int videoHeight;
        public int videoRotation;

        public String audioCodecFormat;
        public int audioProfile;
        public int audioProfileLevel;
        public long audioDuration;
        public int audioBitrate;
        public int audioChannels;
        public int audioSampleRate;

        /**
         * A field-by-field copy. All fields are primitives or immutable Strings, so the copy and
         * the original share nothing that can change.
         */
        public MediaInfo copy() {
            try {
                return (MediaInfo) super.clone();
            } catch (CloneNotSupportedException e) {
                // Cannot happen: MediaInfo implements Cloneable, so Object.clone does not throw
                // here.
                throw new AssertionError(e);
            }
        }
    }
}
