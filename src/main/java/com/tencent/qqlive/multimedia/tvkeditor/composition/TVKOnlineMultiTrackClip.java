package com.tencent.qqlive.multimedia.tvkeditor.composition;

import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaTrackClip;

import java.util.Arrays;
import java.util.List;

/**
 * Several online files played one after another as one source, as TVKMultiTrackClip does with
 * local files. An online file is not read here: its facts come with it (as the video info gives
 * them). Format fields are the first file's, durations the sum; times in ms on the joined timeline.
 */
public class TVKOnlineMultiTrackClip extends TVKBaseTrackClip {
    private final String[] mFilePaths;
    private final MediaInfo[] mMediaInfos;
    private final MediaInfo mMediaInfo;

    public TVKOnlineMultiTrackClip(List<String> urls, List<MediaInfo> mediaInfos, int type) {
        super(type);
        // Each url needs its own media info, paired by index. An empty list is refused because the
        // first file supplies the format fields.
        if (urls == null || urls.isEmpty() || mediaInfos == null || mediaInfos.size() != urls.size()) {
            throw new IllegalArgumentException("online multi clip : one media info for each url");
        }
        mFilePaths = urls.toArray(new String[0]);
        mMediaInfos = mediaInfos.toArray(new MediaInfo[0]);
        // A copy, so summing the durations below leaves the caller's first MediaInfo unchanged.
        mMediaInfo = mMediaInfos[0].copy();
        // Example: files of 10000 ms and 5000 ms give a joined duration of 15000 ms, for each of
        // the three durations.
        for (int i = 1; i < mMediaInfos.length; i++) {
            mMediaInfo.mediaDuration += mMediaInfos[i].mediaDuration;
            mMediaInfo.videoDuration += mMediaInfos[i].videoDuration;
            mMediaInfo.audioDuration += mMediaInfos[i].audioDuration;
        }
        // Runs after the durations are summed, so the default cut spans the whole joined timeline,
        // not just the first file.
        mEndTime = getOriginalDuration();
    }

    @Override
    public String getFilePath() {
        return mFilePaths[0];
    }

    /** The first file's address; the clip's files are written one by one into the asset XML. */
    @Override
    public String getUrl() {
        return mFilePaths[0];
    }

    @Override
    public long getOriginalDuration() {
        // Video reads the video duration and audio the audio duration; any other type reads the
        // whole media duration.
        if (getMediaType() == 1) {
            return mMediaInfo.videoDuration;
        }
        return getMediaType() == 2 ? mMediaInfo.audioDuration : mMediaInfo.mediaDuration;
    }

    @Override
    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    /**
     * The clip's own array, in the same order as getFilePaths(): entry i describes file i.
     */
    public MediaInfo[] getMediaInfos() {
        return mMediaInfos;
    }

    public String[] getFilePaths() {
        return mFilePaths;
    }

    @Override
    public ITVKMediaTrackClip clone(int newClipType) {
        if (newClipType != 1 && newClipType != 2) {
            return null;
        }
        // Each info is copied, so the new clip and this one share no MediaInfo objects.
        MediaInfo[] infos = new MediaInfo[mMediaInfos.length];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = mMediaInfos[i].copy();
        }
        return keepTimes(new TVKOnlineMultiTrackClip(Arrays.asList(mFilePaths), Arrays.asList(infos), newClipType));
    }
}
