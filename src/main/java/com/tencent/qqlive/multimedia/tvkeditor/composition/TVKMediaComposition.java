/*
 * Keeps two copy-on-write track lists and adds tracks through synchronized methods that draw ids
 * from one counter. Lengths are computed on every call: each track sums its clips' timeline
 * lengths, and the largest per kind is taken. Which kind counts is read from the player config
 * each time getDuration runs.
 */
package com.tencent.qqlive.multimedia.tvkeditor.composition;

import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaComposition;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaTrack;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaTrackClip;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Video and audio tracks of an edit. Tracks are numbered from 1 in the order they are added. The
 * composition lasts as long as its longest track of the kind the duration strategy
 * (composition_duration_strategy) bases it on: longer tracks of the other kind are cut there.
 */
public class TVKMediaComposition implements ITVKMediaComposition {
    private final List<ITVKMediaTrack> mVideoTracks = new CopyOnWriteArrayList<ITVKMediaTrack>();
    private final List<ITVKMediaTrack> mAudioTracks = new CopyOnWriteArrayList<ITVKMediaTrack>();
    /**
     * One counter serves both kinds, so adding video, audio, then video gives ids 1, 2, 3.
     */
    private int mLastTrackId = 0;

    @Override
    public synchronized ITVKMediaTrack addVideoTrack() {
        ITVKMediaTrack track = new Track(++mLastTrackId, 1);
        mVideoTracks.add(track);
        return track;
    }

    @Override
    public synchronized ITVKMediaTrack addAudioTrack() {
        ITVKMediaTrack track = new Track(++mLastTrackId, 2);
        mAudioTracks.add(track);
        return track;
    }

    @Override
    public List<ITVKMediaTrack> getAllVideoTracks() {
        // The live list is returned: callers see later additions, and iterating it while tracks
        // are added walks a snapshot without throwing.
        return mVideoTracks;
    }

    @Override
    public List<ITVKMediaTrack> getAllAudioTracks() {
        return mAudioTracks;
    }

    @Override
    public long getDuration() {
        // Only the exact value base_audio picks audio; any other value, null included, uses video.
        if ("base_audio".equals(TVKMediaPlayerConfig.PlayerConfig.composition_duration_strategy.getValue())) {
            return getAudioDuration();
        }
        return getVideoDuration();
    }

    /** The timeline length of the longest video track. */
    public long getVideoDuration() {
        return longest(mVideoTracks);
    }

    public long getAudioDuration() {
        return longest(mAudioTracks);
    }

    @Override
    public void release() {
        // Only these lists are emptied: tracks a caller still holds keep their clips, and the id
        // counter is not reset, so new tracks go on numbering.
        mVideoTracks.clear();
        mAudioTracks.clear();
    }

    private static long longest(List<ITVKMediaTrack> tracks) {
        // Starting at 0 means that no tracks, or only empty ones, give 0.
        long duration = 0;
        for (ITVKMediaTrack track : tracks) {
            duration = Math.max(duration, track.getTimelineDuration());
        }
        return duration;
    }

    private static class Track implements ITVKMediaTrack {
        private final int mTrackId;
        private final int mMediaType;
        private final List<ITVKMediaTrackClip> mClips = new CopyOnWriteArrayList<ITVKMediaTrackClip>();

        Track(int trackId, int mediaType) {
            mTrackId = trackId;
            mMediaType = mediaType;
        }

        @Override
        public int getTrackId() {
            return mTrackId;
        }

        @Override
        public int getMediaType() {
            return mMediaType;
        }

        @Override
        public long getTimelineDuration() {
            long duration = 0;
            for (ITVKMediaTrackClip clip : mClips) {
                duration += clip.getTimelineDuration();
            }
            return duration;
        }

        @Override
        public void addTrackClip(ITVKMediaTrackClip clip) {
            // The clip is appended as given; adding the same clip twice counts its length twice.
            mClips.add(clip);
        }

        @Override
        public List<ITVKMediaTrackClip> getAllTrackClips() {
            return mClips;
        }
    }
}
