/*
 * Presents several local media files as a single track clip, with a cut range and an optional
 * scaled timeline length, all in milliseconds. The constructor checks each file and reads its
 * media info. It then builds one merged MediaInfo and caches it in mMediaInfo: the three durations
 * are summed over all files, and every other field comes from the first file. Every duration check
 * and cut-range check runs against that merged length. clone(int) deep-copies the clip under a new
 * id and type.
 */
package com.tencent.qqlive.multimedia.tvkeditor.composition;

import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaTrackClip;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class TVKMultiTrackClip implements ITVKMediaTrackClip, Serializable {

    protected int mClipId;                  // 裁剪Id

    /**
     * Any value other than 1 or 2 makes getOriginalDuration fall back to the overall media
     * duration.
     */
    protected int mClipType;                // 类型 1 视频 2 音频

    /**
     * Built once by getMediaInfo and never rebuilt, so it has to be built only after mMediaInfos
     * is filled in.
     */
    protected MediaInfo mMediaInfo;         // 合成后的媒体信息

    protected MediaInfo[] mMediaInfos;      // 数组媒体信息

    protected String[] mFilePaths;          // 媒体文件本地路径

    protected long mStartTime;              // 开始时间，单位ms

    protected long mEndTime;                // 结束时间，单位ms

    protected long mScaleDurationMs;        // 缩放后的长度，单位ms，为0时使用mEndTime-mStartTime

    /**
     * Called only by clone, which sets every field itself; no file or time checks run here.
     */
    private TVKMultiTrackClip(){

    }

    /**
     * The end of -1 reaches the endTime <= 0 branch, so the clip spans the whole merged duration
     * starting at 0.
     */
    public TVKMultiTrackClip(List<String> filePaths, int type){
        this(filePaths, type, 0, -1);
    }

    public TVKMultiTrackClip(List<String> filePaths, int type, long startTime, long endTime){
        // An empty list throws, so every clip built here has at least one file, and index 0 of
        // both arrays always exists.
        if(filePaths == null || filePaths.size() == 0){
            throw new IllegalArgumentException("multi clip : filePaths empty");
        }

        mClipType = type;

        mFilePaths = new String[filePaths.size()];
        mMediaInfos = new MediaInfo[filePaths.size()];
        for(int i = 0; i < filePaths.size(); i++){
            String filePath = filePaths.get(i);
            File rawFile = new File(filePath);
            // Missing or zero-length files are rejected before any parsing, and any parsing
            // exception is rethrown as IllegalArgumentException, so callers see one exception type
            // for all bad input.
            if (!rawFile.exists() || rawFile.length() == 0) {
                throw new IllegalArgumentException("multi clip : filePath " + filePath + " not found !");
            }

            MediaInfo mediaInfo;
            try {
                mediaInfo = TVKMediaCompositionHelper.obtainMediaInfo(filePath);
            } catch (Exception e) {
                throw new IllegalArgumentException("multi clip : obtain media info failed");
            }

            if (mediaInfo == null) {
                throw new IllegalArgumentException("multi clip : obtain media info failed");
            }
            mFilePaths[i] = filePath;
            mMediaInfos[i] = mediaInfo;
        }

        // This first call to getOriginalDuration builds and caches the merged info, so it must
        // stay after the loop; called earlier, it would cache an empty MediaInfo. Example: type 1
        // with video lengths 3000 and 2000 gives 5000. A start of 6000 throws, an end of 7000 is
        // clamped to 5000, and the default end of -1 becomes 5000.
        if (startTime >= getOriginalDuration()) {
            throw new IllegalArgumentException("multi clip : start time is greater than duration");
        }

        if (endTime > getOriginalDuration()) {
            endTime = getOriginalDuration();
        }
        if (startTime < 0) {
            startTime = 0;
        }
        if (endTime <= 0) {
            endTime = getOriginalDuration();
        }

        // The id depends only on the type given to the helper; equals compares id and type.
        mClipId = TVKMediaCompositionHelper.generateTrackClipId(mClipType);
        mStartTime = startTime;
        mEndTime = endTime;
    }

    @Override
    public int getClipId(){
        return mClipId;
    }

    /**
     * Unlike the constructor, an end past the original duration throws instead of being clamped. A
     * start below 0 becomes 0, and an end of 0 or less means the full length; after that, start
     * must be strictly before end. Example on a 5000 ms clip: (-100, 0) becomes 0..5000, while
     * (3000, 3000) throws. mScaleDurationMs is left untouched.
     */
    @Override
    public void setCutTimeRange(long startTimeMs, long endTimeMs) {

        if (startTimeMs >= getOriginalDuration()) {
            throw new IllegalArgumentException("setCutTimeRange: Start time is greater than duration");
        }
        if (endTimeMs > getOriginalDuration()) {
            throw new IllegalArgumentException("setCutTimeRange: Start time is greater than duration");
        }
        if (startTimeMs < 0) {
            startTimeMs = 0;
        }
        if (endTimeMs <= 0) {
            endTimeMs = getOriginalDuration();
        }
        if (startTimeMs >= endTimeMs) {
            throw new IllegalArgumentException("setCutTimeRange: Start time is greater than end time");
        }

        mStartTime = startTimeMs;
        mEndTime = endTimeMs;
    }

    /**
     * Sets the timeline length independently of the cut range; zero or negative input throws, so
     * this method cannot reset the value to 0.
     */
    @Override
    public void scaleTimeDuration(long scaleDurationMs){
        if( scaleDurationMs <= 0 ){
            throw new IllegalArgumentException("scale duration ms can not be less than 0");
        }
        mScaleDurationMs = scaleDurationMs;
    }

    /**
     * Only the first file's path is returned; getFilePaths gives all of them.
     */
    @Override
    public String getFilePath() {
        if (mFilePaths == null || mFilePaths.length == 0) {
            return "";
        }
        return mFilePaths[0];
    }

    /**
     * If IOException is thrown, the trace is printed and "" is returned, so an empty string
     * signals failure.
     */
    @Override
    public String getUrl() {
        String path = "";
        try {
            path = TVKMediaCompositionXmlGenerator.buildXmlPathFromMultiTrackClip(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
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
    public long getOriginalDuration() {
        MediaInfo info = getMediaInfo();
        if(info == null){
            return 0;
        }

        if( mClipType == 1){
            return info.videoDuration;
        }else if( mClipType == 2){
            return info.audioDuration;
        }else{
            return info.mediaDuration;
        }
    }

    /**
     * Example: a cut of 1000..4000 gives 3000 until scaleTimeDuration(6000) is called; after that
     * it gives 6000 whatever the cut.
     */
    @Override
    public long getTimelineDuration(){
        if( mScaleDurationMs == 0 ){
            return getCutDuration();
        }
        return mScaleDurationMs;
    }

    @Override
    public MediaInfo getMediaInfo() {
        // Later changes to elements of mMediaInfos are not reflected once this cache is set.
        if(mMediaInfo != null){
            return mMediaInfo;
        }

        MediaInfo mediaInfo = new MediaInfo();
        if (mMediaInfos != null && mMediaInfos.length > 0) {
            // Format, codec, size, rate and rotation come from the first file alone; later files
            // contribute only the three durations, summed in the loop below.
            mediaInfo.fileType = mMediaInfos[0].fileType;

            mediaInfo.mediaDuration = mMediaInfos[0].mediaDuration;

            mediaInfo.videoCodecFormat = mMediaInfos[0].videoCodecFormat;
            mediaInfo.videoProfile = mMediaInfos[0].videoProfile;
            mediaInfo.videoProfileLevel = mMediaInfos[0].videoProfileLevel;
            mediaInfo.videoDuration = mMediaInfos[0].videoDuration;
            mediaInfo.videoBitrate = mMediaInfos[0].videoBitrate;
            mediaInfo.videoFrameRate = mMediaInfos[0].videoFrameRate;
            mediaInfo.videoWidth = mMediaInfos[0].videoWidth;
            mediaInfo.videoHeight = mMediaInfos[0].videoHeight;
            mediaInfo.videoRotation = mMediaInfos[0].videoRotation;

            mediaInfo.audioCodecFormat = mMediaInfos[0].audioCodecFormat;
            mediaInfo.audioProfile = mMediaInfos[0].audioProfile;
            mediaInfo.audioProfileLevel = mMediaInfos[0].audioProfileLevel;
            mediaInfo.audioDuration = mMediaInfos[0].audioDuration;
            mediaInfo.audioBitrate = mMediaInfos[0].audioBitrate;
            mediaInfo.audioChannels = mMediaInfos[0].audioChannels;
            mediaInfo.audioSampleRate = mMediaInfos[0].audioSampleRate;

            for (int i = 1; i < mMediaInfos.length; i++) {
                mediaInfo.mediaDuration += mMediaInfos[i].mediaDuration;
                mediaInfo.videoDuration += mMediaInfos[i].videoDuration;
                mediaInfo.audioDuration += mMediaInfos[i].audioDuration;
            }
        }

        mMediaInfo = mediaInfo;
        return mMediaInfo;
    }

    @Override
    public int getMediaType(){
        return mClipType;
    }

    protected long getCutDuration(){   //获取裁剪长度
        return mEndTime-mStartTime;
    }

    /**
     * Both getters return the internal arrays themselves, so a caller's changes alter this clip,
     * and the cached merged info is not recomputed.
     */
    public MediaInfo[] getMediaInfos() {
        return mMediaInfos;
    }

    public String[] getFilePaths() {
        return mFilePaths;
    }

    @Override
    public boolean equals(Object o) {
        // Equality ignores files and times; only id and type count.
        if (o == null || !(o instanceof TVKMultiTrackClip)) {
            return false;
        }

        return this.mClipId == ((TVKMultiTrackClip) o).getClipId() && this.mClipType == ((TVKMultiTrackClip) o).getMediaType();
    }

    @Override
    public ITVKMediaTrackClip clone(int newClipType){
        // Only types 1 and 2 can be cloned; any other value returns null.
        if((newClipType == 2) || (newClipType == 1) ){
            TVKMultiTrackClip newClip = new TVKMultiTrackClip();

            // The id is generated from newClipType, the type of the copy.
            newClip.mClipId = TVKMediaCompositionHelper.generateTrackClipId(newClipType);
            newClip.mClipType = newClipType;
            newClip.mStartTime = mStartTime;
            newClip.mEndTime = mEndTime;
            // The copy's scale is fixed to the source's current timeline length. Example: an
            // unscaled source cut at 1000..4000 gives a copy scaled to 3000, which keeps that
            // timeline length after a new cut.
            newClip.mScaleDurationMs =  getTimelineDuration();
            newClip.mFilePaths = mFilePaths.clone();

            // mMediaInfo is non-null here because the constructor (or clone) already set it. Each
            // MediaInfo is copied field by field so that source and copy share none; a field added
            // to MediaInfo must be added here and in getMediaInfo.
            newClip.mMediaInfo = new MediaInfo();
            newClip.mMediaInfo.fileType = mMediaInfo.fileType;
            newClip.mMediaInfo.mediaDuration = mMediaInfo.mediaDuration;
            newClip.mMediaInfo.videoCodecFormat = mMediaInfo.videoCodecFormat;
            newClip.mMediaInfo.videoProfile = mMediaInfo.videoProfile;
            newClip.mMediaInfo.videoProfileLevel = mMediaInfo.videoProfileLevel;
            newClip.mMediaInfo.videoDuration = mMediaInfo.videoDuration;
            newClip.mMediaInfo.videoBitrate = mMediaInfo.videoBitrate;
            newClip.mMediaInfo.videoFrameRate = mMediaInfo.videoFrameRate;
            newClip.mMediaInfo.videoWidth = mMediaInfo.videoWidth;
            newClip.mMediaInfo.videoHeight = mMediaInfo.videoHeight;
            newClip.mMediaInfo.videoRotation = mMediaInfo.videoRotation;
            newClip.mMediaInfo.audioCodecFormat = mMediaInfo.audioCodecFormat;
            newClip.mMediaInfo.audioProfile = mMediaInfo.audioProfile;
            newClip.mMediaInfo.audioProfileLevel = mMediaInfo.audioProfileLevel;
            newClip.mMediaInfo.audioDuration = mMediaInfo.audioDuration;
            newClip.mMediaInfo.audioBitrate = mMediaInfo.audioBitrate;
            newClip.mMediaInfo.audioChannels = mMediaInfo.audioChannels;
            newClip.mMediaInfo.audioSampleRate = mMediaInfo.audioSampleRate;

            newClip.mMediaInfos = new MediaInfo[mMediaInfos.length];
            for(int i = 0; i < newClip.mMediaInfos.length; ++i){
                newClip.mMediaInfos[i] = new MediaInfo();
                newClip.mMediaInfos[i].fileType = mMediaInfos[i].fileType;
                newClip.mMediaInfos[i].mediaDuration = mMediaInfos[i].mediaDuration;
                newClip.mMediaInfos[i].videoCodecFormat = mMediaInfos[i].videoCodecFormat;
                newClip.mMediaInfos[i].videoProfile = mMediaInfos[i].videoProfile;
                newClip.mMediaInfos[i].videoProfileLevel = mMediaInfos[i].videoProfileLevel;
                newClip.mMediaInfos[i].videoDuration = mMediaInfos[i].videoDuration;
                newClip.mMediaInfos[i].videoBitrate = mMediaInfos[i].videoBitrate;
                newClip.mMediaInfos[i].videoFrameRate = mMediaInfos[i].videoFrameRate;
                newClip.mMediaInfos[i].videoWidth = mMediaInfos[i].videoWidth;
                newClip.mMediaInfos[i].videoHeight = mMediaInfos[i].videoHeight;
                newClip.mMediaInfos[i].videoRotation = mMediaInfos[i].videoRotation;
                newClip.mMediaInfos[i].audioCodecFormat = mMediaInfos[i].audioCodecFormat;
                newClip.mMediaInfos[i].audioProfile = mMediaInfos[i].audioProfile;
                newClip.mMediaInfos[i].audioProfileLevel = mMediaInfos[i].audioProfileLevel;
                newClip.mMediaInfos[i].audioDuration = mMediaInfos[i].audioDuration;
                newClip.mMediaInfos[i].audioBitrate = mMediaInfos[i].audioBitrate;
                newClip.mMediaInfos[i].audioChannels = mMediaInfos[i].audioChannels;
                newClip.mMediaInfos[i].audioSampleRate = mMediaInfos[i].audioSampleRate;
            }

            return newClip;
        }

        return null;
    }
}
