/*
 * A gap clip of a given length. It has no path or URL, and its MediaInfo carries the length as the
 * media duration and, by type, as the video or audio duration. Its cut starts out covering the
 * whole length.
 */
package com.tencent.qqlive.multimedia.tvkeditor.composition;

import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaTrackClip;

/** A gap on a track: a length with no file, written as a placeholder clip. */
public class TVKEmptyTrackClip extends TVKBaseTrackClip {
    private final MediaInfo mMediaInfo = new MediaInfo();

    public TVKEmptyTrackClip(int type, long durationMs) {
        super(type);
        // The check runs after super, so a refused clip has already used up an id.
        if (durationMs <= 0) {
            throw new IllegalArgumentException("empty clip : duration must be greater than 0");
        }
        mMediaInfo.mediaDuration = durationMs;
        // Type 1 fills the video duration and type 2 the audio one; any other type leaves both at
        // 0.
        mMediaInfo.videoDuration = type == 1 ? durationMs : 0;
        mMediaInfo.audioDuration = type == 2 ? durationMs : 0;
        // mStartTime stays 0, so the timeline length is the full duration until a cut or a scale
        // is set.
        mEndTime = durationMs;
    }

    @Override
    public String getFilePath() {
        return "";
    }

    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public long getOriginalDuration() {
        return mMediaInfo.mediaDuration;
    }

    @Override
    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    @Override
    public ITVKMediaTrackClip clone(int newClipType) {
        if (newClipType != 1 && newClipType != 2) {
            return null;
        }
        // The copy gets a new id. For example, a 5000 ms gap cut to 1000–3000 clones with that cut
        // and a scale of 2000.
        return keepTimes(new TVKEmptyTrackClip(newClipType, getOriginalDuration()));
    }
}
