/*
 * Turns whatever is handed to one of the init overloads into the values a player reads back. The
 * input can be a URL with start and end positions, a single clip, a video and audio clip pair, or
 * a media composition with an optional video composition and audio mix. The values read back are a
 * data source (the URL itself or XML built by the generators), start and end times, duration,
 * render size, render mode, frame rate and a play type code. Every parsing path first calls
 * resetAllParams and then fills the fields for its case, and the getters only return those fields.
 * updateVideoComposition and updateAudioMix rebuild the extra XML later; the audio mix XML is
 * built against the media composition stored by the last composition parse.
 */
package com.tencent.qqlive.multimedia.tvkeditor.composition.player;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkeditor.composition.TVKMediaCompositionXmlGenerator;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKAudioMix;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKAudioMixInputParams;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKCompositionListener;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaComposition;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaTrackClip;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKVideoComposition;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.TVKDefinitionStrategyProxy;
import com.tencent.qqlive.multimedia.tvkeditor.composition.compositor.TVKVideoCompositionXmlGenerator;
import com.tencent.qqlive.multimedia.tvkeditor.composition.strategy.TVKDefaultScaleStrategy;

import java.io.IOException;

/**
 * 媒体剪辑对象的解析类，根据传入的结构，解析播放所需要的视频地址，起始时间，结束时间等
 */
public class TVKMediaCompositionParser implements ITVKMediaCompositionParser {
    private static final String TAG = "Composition" + "[" + "TVKMediaCompositionParser.java" + "]";

    // 解析类型：0 单一播放地址，1 媒体剪辑对象，2 视频剪辑，3 音频剪辑，4 视频剪辑+音频剪辑
    private int mPlayType;

    //播放地址
    private String mDataSource = null;
    //播放起始时间
    private long mStartTime;
    //播放结束时间
    private long mEndTime;
    //总时长
    private long mDuration;

    /**
     * Render size given to the player. For clips it is the frame size, with width and height
     * swapped when the video rotation is 90 or 270. For compositions it comes from the video
     * composition, or from the first video definition when there is none.
     */
    private int mRenderWidth;
    private int mRenderHeight;

    /**
     * Render mode is 1 in every clip path and 0 in the URL path. For compositions it is the video
     * composition's mode or the default scale strategy's mode. The frame rate comes from the
     * clip's media info, from the video composition, or is 25 as a fallback.
     */
    private int mRenderMode;
    private int mFramePerSecond;

    //videocomposition对象，属于外部传入
    private ITVKVideoComposition mVideoComposition = null;

    //audiomix对象，属于外部传入
    private ITVKAudioMix mAudioMix = null;

    //媒体剪辑对象，属于外部传入
    private ITVKMediaComposition mMediaComposition = null;

    // 生成的视频合成资源的xml
    private String mVideoCompositionSource = null;

    // 生成的音频合成资源的xml
    private String mAudioMixSource = null;

    // 是否含有旋转角度
    private boolean mIsRotation = false;

    /**
     * 根据传入的结构类型（剪辑）解析播放所需要的视频地址，起始时间，结束时间等
     *
     * @param mediaTrackClip 输入为媒体剪辑对象类型
     */
    @Override
    public void init(ITVKMediaTrackClip mediaTrackClip) {
        // Dispatches on the clip's media type; a clip of any type other than 1 or 2 leaves the
        // parser in its reset state.
        parsing(mediaTrackClip);
    }

    /**
     * 根据传入的结构类型（媒体剪辑对象）解析播放所需要的视频地址，起始时间，结束时间等
     *
     * @param mediaComposition 输入为媒体剪辑对象类型
     */
    @Override
    public synchronized void init(ITVKMediaComposition mediaComposition) {
        // Passes null for both extras, so render mode, size and frame rate fall back to the
        // default scale strategy, the first video definition and 25.
        parsing(mediaComposition, null, null);
    }

    /**
     * 根据传入的结构类型（videocomposition）解析播放所需要的视频地址，起始时间，结束时间等
     *
     * @param mediaComposition 输入为媒体剪辑对象
     * @param videoComposition 输入为videocomposition对象
     * @param audioMix         输入为audiomix对象
     */
    @Override
    public void init(ITVKMediaComposition mediaComposition, ITVKVideoComposition videoComposition,
            ITVKAudioMix audioMix) {
        // Either extra may be null; each one that is not null also gets its own XML built next to
        // the asset XML.
        parsing(mediaComposition, videoComposition, audioMix);
    }

    /**
     * 根据传入的结构类型（视频剪辑，音频剪辑）解析播放所需要的视频地址，起始时间，结束时间等
     *
     * @param videoClip 输入为视频剪辑对象
     * @param audioClip 输入为音频剪辑
     */
    @Override
    public void init(ITVKMediaTrackClip videoClip, ITVKMediaTrackClip audioClip) {
        // Either clip may be null but not both; a single clip behaves like the single-clip init,
        // and a wrong media type on either clip leaves the reset state.
        parsing(videoClip, audioClip);
    }

    /**
     * 根据传入的结构类型（String）解析播放所需要的视频地址，起始时间，结束时间等
     *
     * @param source 输入为String类型
     */
    @Override
    public void init(String source, long startPostion, long endPostion) {
        // A null or empty source leaves the reset state, which has play type 0 and an empty data
        // source.
        parsing(source, startPostion, endPostion);
    }

    /**
     * 获取视频地址类型
     *
     * @return 返回视频地址类型
     */
    @Override
    public int getParserType() {
        // Because a rejected URL also leaves play type 0, this value alone cannot tell an accepted
        // URL from a rejected one; the data source must be checked too.
        return mPlayType;
    }

    /**
     * 获取需要播放的路径
     *
     * @return 返回需要播放的路径
     */
    @Override
    public synchronized String getDataSource() {
        // Null before any init. After that it is the empty string whenever a parse rejects its
        // input or its XML generation throws IOException, because resetAllParams sets it first.
        return mDataSource;
    }

    /**
     * 获取播放的开始时间
     *
     * @return 返回播放的开始时间
     */
    @Override
    public synchronized long getStartTime() {
        return mStartTime;
    }

    /**
     * 获取播放的结束时间
     *
     * @return 返回播放的结束时间
     */
    @Override
    public synchronized long getEndTime() {
        // Stays 0 in every path except the URL one, which keeps the caller's end position exactly
        // as given.
        return mEndTime;
    }

    /**
     * 获取播放的总时长
     *
     * @return 返回播放的总时长
     */
    @Override
    public synchronized long getDuration() {
        // Stays 0 in the URL path; otherwise it is the timeline duration of the clip (the video
        // clip, for a pair) or of the composition.
        return mDuration;
    }

    /**
     * 获取播放的宽度
     *
     * @return 返回播放的宽度
     */
    @Override
    public int getRenderWidth() {
        return mRenderWidth;
    }

    /**
     * 获取播放的高度
     *
     * @return 返回播放的高度
     */
    @Override
    public int getRenderHeight() {
        return mRenderHeight;
    }

    /**
     * 获取播放的帧率
     *
     * @return 返回播放的帧率
     */
    @Override
    public int getFramePerSecond() {
        return mFramePerSecond;
    }

    @Override
    public int getRenderMode() {
        return mRenderMode;
    }

    // 以下为内部处理

    /**
     * 根据剪辑数据，解析播放所需的数据
     *
     * @param source 输入的媒体剪辑对象
     */
    private void parsing(ITVKMediaTrackClip source) {
        // 删除之前的参数，初始化成默认状态
        resetAllParams();

        // 判断类型：1 视频，2 音频
        if (source != null) {
            if (source.getMediaType() == 1) {
                mStartTime = 0;
                mEndTime = 0;
                mDuration = source.getTimelineDuration();
                mPlayType = 2;

                // Example: rotation 90 with a 1920x1080 frame gives a render size of 1080x1920 and
                // sets mIsRotation.
                if (source.getMediaInfo().videoRotation == 90 || source.getMediaInfo().videoRotation == 270) {
                    mIsRotation = true;
                    mRenderWidth = source.getMediaInfo().videoHeight;
                    mRenderHeight = source.getMediaInfo().videoWidth;
                } else {
                    mIsRotation = false;
                    mRenderWidth = source.getMediaInfo().videoWidth;
                    mRenderHeight = source.getMediaInfo().videoHeight;
                }

                mRenderMode = 1;
                mFramePerSecond = source.getMediaInfo().videoFrameRate;

                try {
                    // If the generator throws IOException, the trace is printed and mDataSource
                    // stays as the empty string from the reset, while every other field keeps its
                    // parsed value.
                    mDataSource = TVKMediaCompositionXmlGenerator.buildXmlPathFromVideoClip(source);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (source.getMediaType() == 2) {
                mStartTime = 0;
                mEndTime = 0;
                mDuration = source.getTimelineDuration();
                mPlayType = 3;

                // The audio path still copies width, height and frame rate from the media info,
                // with no rotation check.
                mRenderWidth = source.getMediaInfo().videoWidth;
                mRenderHeight = source.getMediaInfo().videoHeight;
                mRenderMode = 1;
                mFramePerSecond = source.getMediaInfo().videoFrameRate;

                try {
                    mDataSource = TVKMediaCompositionXmlGenerator.buildXmlPathFromAudioClip(source);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 根据videocomposition数据，解析播放所需的数据
     *
     * @param mediaComposition 输入的媒体剪辑对象
     * @param videoComposition 输入的视频合成对象
     * @param audioMix         输入的音频合成对象
     */
    private void parsing(ITVKMediaComposition mediaComposition, ITVKVideoComposition videoComposition,
            ITVKAudioMix audioMix) {
        // 删除之前的参数，初始化成默认状态
        resetAllParams();

        // 判断类型
        if (mediaComposition != null) {
            mStartTime = 0;
            mEndTime = 0;
            mDuration = mediaComposition.getDuration();
            mPlayType = 1;

            // 保存媒体编辑器对象
            mMediaComposition = mediaComposition;

            // 保存视频合成对象
            mVideoComposition = videoComposition;

            // 保存音频合成对象
            mAudioMix = audioMix;

            // With a null videoComposition, every render value falls back to a default. Mode comes
            // from the scale strategy singleton. Width and height each call
            // convertFirstVideoDefinition on the media composition separately. The frame rate
            // falls back to 25.
            mRenderMode = videoComposition == null ? TVKDefaultScaleStrategy.getInstance().getScaleMode() :
                    videoComposition.getRenderMode();
            mRenderWidth = videoComposition == null ? TVKDefinitionStrategyProxy.getInstance()
                    .convertFirstVideoDefinition(mediaComposition).width : videoComposition.getVideoRenderWidth();
            mRenderHeight = videoComposition == null ? TVKDefinitionStrategyProxy.getInstance()
                    .convertFirstVideoDefinition(mediaComposition).height : videoComposition.getVideoRenderHeight();
            mFramePerSecond = videoComposition == null ? 25 : videoComposition.getFramePerSecond();

            try {
                // The media composition itself becomes the data source as asset XML; the video
                // composition and audio mix are kept in their own fields.
                mDataSource = TVKMediaCompositionXmlGenerator.buildAssetXmlFromComposition(mediaComposition);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // 传入videocomposition参数时生成其xml
            if (mVideoComposition != null) {
                try {
                    // Kept apart from mDataSource and read back through getVideoCompositionSource.
                    mVideoCompositionSource =
                            TVKVideoCompositionXmlGenerator.buildXmlFromVideoComposition(mVideoComposition);
                    Logger.info(TAG, "build videoComposition xml: " + mVideoCompositionSource);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // 传入audiomix参数时生成音频效果xml
            if (mAudioMix != null) {
                try {
                    // Built from the mix together with the media composition stored just above.
                    mAudioMixSource = TVKMediaCompositionXmlGenerator.buildAudioEffectXml(mAudioMix, mMediaComposition);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 根据音频数据，解析播放所需的数据
     *
     * @param audioClip       音频数据
     * @param audioMixContext 音频合成上下文
     */
    private void parsing(ITVKMediaTrackClip audioClip, ITVKAudioMixInputParams audioMixContext) {
        // 删除之前的参数，初始化成默认状态
        resetAllParams();

        // 控制类型
        if (audioClip != null && audioClip.getMediaType() == 2) {
            // With no context this falls through to the single-clip parse, which resets again and
            // takes the audio branch; otherwise it fills the same fields that branch would.
            if (audioMixContext == null) {
                parsing(audioClip);
            } else {
                mStartTime = 0;
                mEndTime = 0;
                mDuration = audioClip.getTimelineDuration();
                mPlayType = 3;

                mRenderWidth = audioClip.getMediaInfo().videoWidth;
                mRenderHeight = audioClip.getMediaInfo().videoHeight;
                mRenderMode = 1;
                mFramePerSecond = audioClip.getMediaInfo().videoFrameRate;

                try {
                    mDataSource = TVKMediaCompositionXmlGenerator.buildXmlPathFromAudioClip(audioClip);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 根据剪辑数据，解析播放所需的数据
     *
     * @param videoClip 输入的视频剪辑对象
     * @param audioClip 输入的音频剪辑对象
     */
    private void parsing(ITVKMediaTrackClip videoClip, ITVKMediaTrackClip audioClip) {
        // 删除之前的参数，初始化成默认状态
        resetAllParams();

        // 控制类型
        if ((videoClip != null || audioClip != null) && (videoClip == null || videoClip.getMediaType() == 1)
                && (audioClip == null || audioClip.getMediaType() == 2)) {

            // The guard above has already ensured that at least one clip is present and that each
            // clip present has the right type. For example, a null video with an audio clip
            // becomes play type 3, and a video clip alone becomes play type 2.
            if (videoClip == null) {
                parsing(audioClip);
            } else if (audioClip == null) {
                parsing(videoClip);
            } else {
                mStartTime = 0;
                mEndTime = 0;
                // Only the video clip sets duration, size and frame rate; the audio clip
                // contributes only to the generated XML.
                mDuration = videoClip.getTimelineDuration();
                mPlayType = 4;

                if (videoClip.getMediaInfo().videoRotation == 90 || videoClip.getMediaInfo().videoRotation == 270) {
                    mIsRotation = true;
                    mRenderWidth = videoClip.getMediaInfo().videoHeight;
                    mRenderHeight = videoClip.getMediaInfo().videoWidth;
                } else {
                    mIsRotation = false;
                    mRenderWidth = videoClip.getMediaInfo().videoWidth;
                    mRenderHeight = videoClip.getMediaInfo().videoHeight;
                }

                mRenderMode = 1;
                mFramePerSecond = videoClip.getMediaInfo().videoFrameRate;

                try {
                    mDataSource = TVKMediaCompositionXmlGenerator.buildXmlPathFromMediaTrackClip(videoClip, audioClip);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 根据String数据，解析播放所需的数据
     *
     * @param dataSource    输入的播放地址
     * @param startPosition 输入的播放开始时间
     * @param endPosition   输入的播放结束时间
     */
    private void parsing(String dataSource, long startPosition, long endPosition) {
        // 删除之前的参数，初始化成默认状态
        resetAllParams();

        // Start and end are stored without any checks, and duration is left at 0.
        if (dataSource != null && !"".equals(dataSource)) {
            mStartTime = startPosition;
            mEndTime = endPosition;

            mPlayType = 0;

            // 保存数据源
            mDataSource = dataSource;
        }
    }

    /**
     * 删除之前的参数，初始化成默认状态
     */
    private void resetAllParams() {
        // Clears only the per-parse values. mAudioMix, mMediaComposition, mIsRotation and the two
        // generated XML strings keep whatever an earlier call set.
        mDataSource = "";
        mRenderWidth = 0;
        mRenderHeight = 0;
        mRenderMode = 0;
        mFramePerSecond = 0;

        mStartTime = 0;
        mEndTime = 0;
        mDuration = 0;

        // While this is null, getCompositionListener returns null until a composition parse or
        // updateVideoComposition sets it again.
        mVideoComposition = null;

        mPlayType = 0;
    }

    /**
     * 更新视频合成参数
     */
    @Override
    public void updateVideoComposition(ITVKVideoComposition videoComposition) {
        // Sets play type 1 even when given null or when the last parse was a clip or URL, and it
        // does not recompute the data source, size or timing. When given null, the previously
        // built XML is kept.
        mVideoComposition = videoComposition;

        // 传入videocomposition参数时生成其xml
        if (mVideoComposition != null) {
            try {
                mVideoCompositionSource =
                        TVKVideoCompositionXmlGenerator.buildXmlFromVideoComposition(mVideoComposition);
                Logger.info(TAG, "build videoComposition xml: " + mVideoCompositionSource);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 使用媒体剪辑对象模式
        mPlayType = 1;
    }

    /**
     * 更新音频的混音参数
     */
    @Override
    public void updateAudioMix(ITVKAudioMix audioMix) {
        mAudioMix = audioMix;

        // 传入audiomix参数时生成音频效果xml
        if (mAudioMix != null) {
            try {
                // Uses mMediaComposition from the last composition parse, which is null if none
                // has happened. Passing a null mix keeps the old XML.
                mAudioMixSource = TVKMediaCompositionXmlGenerator.buildAudioEffectXml(mAudioMix, mMediaComposition);
                Logger.info(TAG, "build AudioMix xml: " + mAudioMixSource);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取视频合成的xml参数
     */
    public String getVideoCompositionSource() {
        // Null until a composition parse with a video composition, or updateVideoComposition,
        // builds it; resets do not clear it.
        return mVideoCompositionSource;
    }

    /**
     * 获取音频合成的xml参数
     */
    public String getAudioMixSource() {
        return mAudioMixSource;
    }

    /**
     * 获取videoComposition的相关回调
     *
     * @return 返回videoComposition的相关回调
     */
    public ITVKCompositionListener getCompositionListener() {
        // Returns null when no video composition is held, without calling into it.
        return mVideoComposition != null ? mVideoComposition.getCompositionListener() : null;
    }

    /**
     * 获取数据是否包含旋转信息
     */
    public boolean hasRotation() {
        // True after a clip or clip-pair parse whose video rotation was 90 or 270.
        return mIsRotation;
    }
}
