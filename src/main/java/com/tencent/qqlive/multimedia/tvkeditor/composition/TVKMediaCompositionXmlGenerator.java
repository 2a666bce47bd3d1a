/*
 * Serializes media compositions into XML strings with Android's XmlSerializer. It writes three
 * kinds of document: an assets document of video_tracks and audio_tracks holding track_clip
 * elements, a CLIPMP4 document listing the files of a multi-file clip, and an effects document of
 * per-track volume ramps. Each public builder checks its input and returns an empty string when
 * there is nothing to write; otherwise it opens the root tags, passes each clip to
 * dealClipWithInterval, closes the tags and returns the writer's text. Media type 1 means video
 * and 2 means audio, and each caught error is rethrown unchanged through sneakyThrow.
 */
package com.tencent.qqlive.multimedia.tvkeditor.composition;

import android.support.annotation.Nullable;
import android.util.Xml;

import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKAudioMix;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKAudioMixInputParams;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaComposition;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaTrack;
import com.tencent.qqlive.multimedia.tvkeditor.composition.api.ITVKMediaTrackClip;
import com.tencent.qqlive.multimedia.tvkeditor.composition.compositor.TVKAudioMixInputParams;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * 视频轨/音轨以及音量特效 转xml
 * 媒体类型：1 为视频，2 为音频
 */
public class TVKMediaCompositionXmlGenerator {



    private static final String FILE = "MediaCompositionDataSourceGenerator.java";

    /**
     * Log tag passed to Logger when dealClipWithInterval drops a clip of zero or negative
     * duration.
     */
    private static final String TAG = "MediaPlayerMgr";
    private static final String XML_TAG_UTF8 = "UTF-8";
    private static final String XML_TAG_ASSERT = "assets";
    private static final String XML_TAG_VIDEO_TRACKS = "video_tracks";
    private static final String XML_TAG_VIDEO_TRACK = "video_track";
    private static final String XML_TAG_TRACK_ID = "track_id";
    private static final String XML_TAG_TRACK_CLIP = "track_clip";
    private static final String XML_TAG_CLIP_PATH = "clip_path";
    /**
     * Holds EMPTY_CLIP_FLAG or NORMAL_CLIP_FLAG, so a reader can tell a placeholder clip without a
     * file from a clip backed by a path.
     */
    private static final String XML_TAG_CLIP_PLACE_HOLDER = "clip_placeHolder";
    private static final String XML_TAG_CLIP_START_TIME = "clip_startTimeMs";
    private static final String XML_TAG_CLIP_END_TIME = "clip_endTimeMs";
    private static final String XML_TAG_CLIP_PLAY_TIME = "clip_playTimeMs";

    private static final String XML_TAG_AUDIO_TRACKS = "audio_tracks";
    private static final String XML_TAG_AUDIO_TRACK = "audio_track";
    private static final String XML_TAG_CLIP_ID = "clip_id";

    private static final String XML_TAG_EFFECT = "effects";

    private static final String XML_TAG_VOLUME = "volume";
    private static final String XML_TAG_VOLUME_START_TIME = "volume_startTimeMs";
    private static final String XML_TAG_VOLUME_END_TIME = "volume_endTimeMs";
    private static final String XML_TAG_VOLUME_START_VOLUME = "volume_start";
    private static final String XML_TAG_VOLUME_END_VOLUME = "volume_end";

    /**
     * Written into clip_placeHolder: "1" only by dealEmptyTrackClip, "0" by the normal and
     * multi-file clip writers.
     */
    private static final String EMPTY_CLIP_FLAG = "1";
    private static final String NORMAL_CLIP_FLAG = "0";

    private static final String AUDIO_LOOP_VAL = "1";
    private static final String AUDIO_UN_LOOP_VAL = "0";

    /**
     * Wraps one video clip in assets/video_tracks/video_track. A null clip, or one whose media
     * type is not 1, yields an empty string rather than an empty document. Unlike
     * buildAssetXmlFromComposition, no track_id element is written.
     */
    public static final String buildXmlPathFromVideoClip(ITVKMediaTrackClip track) throws IOException {

        if (null == track) {
            return "";
        }

        if (track.getMediaType() != 1) {
            return "";
        }

        // A new serializer and StringWriter are created on every call, so the static builders keep
        // no state between calls.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {

            serializer.setOutput(writer);
            // startDocument writes the UTF-8 declaration with standalone set to true. Tags must
            // then be closed in the reverse order they were opened.
            serializer.startDocument(XML_TAG_UTF8, true);
            serializer.startTag("", XML_TAG_ASSERT);
            serializer.startTag("", XML_TAG_VIDEO_TRACKS);
            serializer.startTag("", XML_TAG_VIDEO_TRACK);

            // The clip is passed with interval 0, so it is written whole, with its own end time
            // and timeline duration.
            dealWithVideoClip(serializer, track);

            serializer.endTag("", XML_TAG_VIDEO_TRACK);
            serializer.endTag("", XML_TAG_VIDEO_TRACKS);
            serializer.endTag("", XML_TAG_ASSERT);
            serializer.endDocument();

        } catch (Throwable e) {
            // Serializer failures (IOException) are rethrown unchanged; the builders declare it.
            throw sneakyThrow(e);
        }

        // endDocument has already flushed the serializer, so the string holds the complete
        // document.
        return writer.toString();
    }


    /**
     * The audio counterpart of buildXmlPathFromVideoClip: the clip must have media type 2 and is
     * wrapped in assets/audio_tracks/audio_track.
     */
    public static final String buildXmlPathFromAudioClip(ITVKMediaTrackClip track) throws IOException {

        if (null == track) {
            return "";
        }

        if (track.getMediaType() != 2) {
            return "";
        }

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {

            serializer.setOutput(writer);
            serializer.startDocument(XML_TAG_UTF8, true);
            serializer.startTag("", XML_TAG_ASSERT);
            serializer.startTag("", XML_TAG_AUDIO_TRACKS);
            serializer.startTag("", XML_TAG_AUDIO_TRACK);

            dealWithAudioClip(serializer, track);

            serializer.endTag("", XML_TAG_AUDIO_TRACK);
            serializer.endTag("", XML_TAG_AUDIO_TRACKS);
            serializer.endTag("", XML_TAG_ASSERT);
            serializer.endDocument();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

        return writer.toString();
    }

    /**
     * Either clip may be null, and each block is written only when its clip is present and has the
     * matching type. Input that is non-null but of the wrong type still yields a document. For
     * example, a type 2 clip passed as videoTrack with a null audioTrack produces an assets
     * element with no children, not an empty string.
     */
    public static final String buildXmlPathFromMediaTrackClip(@Nullable ITVKMediaTrackClip videoTrack, @Nullable ITVKMediaTrackClip audioTrack) throws IOException {

        if (null == videoTrack && null == audioTrack) {
            return "";
        }

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startDocument(XML_TAG_UTF8, true);

            serializer.startTag("", XML_TAG_ASSERT);
            // The video block is always written before the audio block, the same order
            // buildAssetXmlFromComposition uses.
            if (null != videoTrack && videoTrack.getMediaType() == 1) {
                serializer.startTag("", XML_TAG_VIDEO_TRACKS);
                serializer.startTag("", XML_TAG_VIDEO_TRACK);

                dealWithVideoClip(serializer, videoTrack);

                serializer.endTag("", XML_TAG_VIDEO_TRACK);
                serializer.endTag("", XML_TAG_VIDEO_TRACKS);
            }

            if (null != audioTrack && audioTrack.getMediaType() == 2) {
                serializer.startTag("", XML_TAG_AUDIO_TRACKS);
                serializer.startTag("", XML_TAG_AUDIO_TRACK);

                dealWithAudioClip(serializer, audioTrack);

                serializer.endTag("", XML_TAG_AUDIO_TRACK);
                serializer.endTag("", XML_TAG_AUDIO_TRACKS);
            }

            serializer.endTag("", XML_TAG_ASSERT);
            serializer.endDocument();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

        return writer.toString();
    }

    /**
     * 只有一个文件时直接返回该文件路径，否则生成 CLIPMP4 格式的xml
     */
    public static final String buildXmlPathFromMultiTrackClip(TVKMultiTrackClip clip) throws IOException {
        // The guards run from coarse to fine: a null clip, null arrays, empty arrays, and then the
        // single-file case, which returns a plain path instead of XML.
        if (null == clip) {
            return "";
        }

        if (null == clip.getMediaInfos() || null == clip.getFilePaths()) {
            return "";
        }

        if (0 == clip.getMediaInfos().length || 0 == clip.getFilePaths().length) {
            return "";
        }

        // Because the test uses ||, a length of 1 in either array returns the first path even when
        // the other array is longer. For example, two media infos and one path return that one
        // path.
        if (1 == clip.getMediaInfos().length || 1== clip.getFilePaths().length) {
            return clip.getFilePaths()[0];
        }

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument(XML_TAG_UTF8, true);

            serializer.startTag("", "CLIPMP4");
            serializer.startTag("", "VERSION");
            serializer.text("2");
            serializer.endTag("", "VERSION");
            serializer.startTag("", "CLIPSINFO");
            // The loop is bounded by the media-info count, so getFilePaths() must be at least as
            // long; each index pairs an info with the path at the same position.
            for (int i = 0; i < clip.getMediaInfos().length; i++) {

                serializer.startTag("", "CLIPINFO");
                serializer.startTag("", "DURATION");
                // mediaDuration is multiplied by 1000 before it is written; for example, 12 is
                // written as 12000.
                serializer.text(String.valueOf(clip.getMediaInfos()[i].mediaDuration*1000L));
                serializer.endTag("", "DURATION");

                serializer.startTag("", "CLIPSIZE");
                // File.length() reads the size on disk at the moment of generation and returns 0
                // for a missing file, so a path that does not exist gives CLIPSIZE 0 instead of an
                // error.
                serializer.text(String.valueOf(new File(clip.getFilePaths()[i]).length()));
                serializer.endTag("", "CLIPSIZE");

                serializer.startTag("", "URL");
                // getPath() returns the path as normalized by the File constructor, not an
                // absolute or canonical form.
                serializer.text(String.valueOf(new File(clip.getFilePaths()[i]).getPath()));
                serializer.endTag("", "URL");

                serializer.endTag("", "CLIPINFO");
            }

            serializer.endTag("", "CLIPSINFO");
            serializer.endTag("", "CLIPMP4");
            serializer.endDocument();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

        return writer.toString();
    }

    /**
     * 根据一整段的时轴生成xml
     */
    public static final String buildAssetXmlFromComposition(ITVKMediaComposition composition) throws IOException {
        // A null composition returns an empty string before any track list is read.
        if (null == composition) {
            return "";
        }

        List<ITVKMediaTrack> videoTracks = composition.getAllVideoTracks();
        List<ITVKMediaTrack> audioTracks = composition.getAllAudioTracks();

        // The result is empty only when both lists are null or empty; one non-empty list is enough
        // to produce a document.
        if ((null == videoTracks || 0 == videoTracks.size()) && (null == audioTracks || 0 == audioTracks.size())) {
            return "";
        }


        // 得到逻辑时长视频最长轨道的逻辑长度，后续要舍弃超出部分片段
        long videoDuration = ((TVKMediaComposition) composition).getVideoDuration();
        // Both durations are read before writing starts, because each track kind is trimmed
        // against the other kind's total. The cast requires a TVKMediaComposition; any other
        // implementation throws ClassCastException before any XML is produced.
        long audioDuration = ((TVKMediaComposition) composition).getAudioDuration();


        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument(XML_TAG_UTF8, true);

            serializer.startTag("", XML_TAG_ASSERT);
            if (null != videoTracks && videoTracks.size() > 0) {
                serializer.startTag("", XML_TAG_VIDEO_TRACKS);
                for (ITVKMediaTrack track : videoTracks) {
                    // An entry in the video list whose media type is not 1 is skipped entirely,
                    // with no video_track element.
                    if (track.getMediaType() != 1) {
                        continue;
                    }
                    serializer.startTag("", XML_TAG_VIDEO_TRACK);

                    serializer.startTag("", XML_TAG_TRACK_ID);
                    // track_id is written before any clip, so every video_track begins with its
                    // id.
                    serializer.text(Integer.toString(track.getTrackId()));
                    serializer.endTag("", XML_TAG_TRACK_ID);

                    // Under the base_audio strategy, a video track longer than the audio duration
                    // is cut. Clip durations are summed in timeline order, and clips that fit are
                    // written whole. The clip that crosses the limit gets the overshoot as its
                    // interval, and the loop ends there, dropping every later clip. For example,
                    // with audioDuration 10000 and clips of 4000, 4000 and 4000, the sums are
                    // 4000, 8000 and 12000, so the third clip gets interval 2000 and plays 2000.
                    if (TVKMediaPlayerConfig.PlayerConfig.composition_duration_strategy.getValue().equals("base_audio") && track.getTimelineDuration() > audioDuration) {
                        long currentDuration = 0;
                        for (ITVKMediaTrackClip item : track.getAllTrackClips()) {
                            currentDuration += item.getTimelineDuration();
                            if (currentDuration > audioDuration) {
                                long diff = currentDuration - audioDuration;
                                // dealClipWithInterval is called directly so the overshoot reaches
                                // the writer; dealWithVideoClip always passes 0.
                                dealClipWithInterval(serializer, item, diff);
                                break;
                            } else {
                                dealWithVideoClip(serializer, item);
                            }
                        }
                    } else {
                        // 正常情况直接配置所有片段
                        for (ITVKMediaTrackClip item : track.getAllTrackClips()) {
                            dealWithVideoClip(serializer, item);
                        }
                    }

                    serializer.endTag("", XML_TAG_VIDEO_TRACK);
                }

                serializer.endTag("", XML_TAG_VIDEO_TRACKS);
            }

            if (null != audioTracks && audioTracks.size() > 0) {
                serializer.startTag("", XML_TAG_AUDIO_TRACKS);
                for (ITVKMediaTrack track : audioTracks) {

                    // An entry in the audio list whose media type is not 2 is skipped, the same
                    // way as in the video loop.
                    if (track.getMediaType() != 2) {
                        continue;
                    }

                    serializer.startTag("", XML_TAG_AUDIO_TRACK);

                    serializer.startTag("", XML_TAG_TRACK_ID);
                    serializer.text(Integer.toString(track.getTrackId()));
                    serializer.endTag("", XML_TAG_TRACK_ID);
                    // This mirrors the video case under the base_video strategy. With
                    // videoDuration 5000 and audio clips of 3000 and 3000, the second sum is 6000,
                    // so the second clip gets interval 1000. Under any other strategy value, both
                    // track kinds are written in full.
                    if (TVKMediaPlayerConfig.PlayerConfig.composition_duration_strategy.getValue().equals("base_video") && track.getTimelineDuration() > videoDuration) {
                        long currentDuration = 0;
                        for (ITVKMediaTrackClip item : track.getAllTrackClips()) {
                            currentDuration += item.getTimelineDuration();
                            if (currentDuration > videoDuration) {
                                long diff = currentDuration - videoDuration;
                                dealClipWithInterval(serializer, item, diff);
                                break;
                            } else {
                                dealWithAudioClip(serializer, item);
                            }
                        }

                    } else {
                        for (ITVKMediaTrackClip item : track.getAllTrackClips()) {
                            dealWithAudioClip(serializer, item);
                        }
                    }

                    serializer.endTag("", XML_TAG_AUDIO_TRACK);
                }

                serializer.endTag("", XML_TAG_AUDIO_TRACKS);
            }

            serializer.endTag("", XML_TAG_ASSERT);
            serializer.endDocument();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

        return writer.toString();
    }

    /**
     * 生成音量特效的xml
     */
    public static final String buildAudioEffectXml(@Nullable ITVKAudioMix audioMix, ITVKMediaComposition composition) throws IOException {

        // Four things are required: a mix, a composition, at least one audio track and at least
        // one input param. The composition's audio list is only checked for emptiness here,
        // because each track id is taken from the param itself.
        if (null == audioMix || null == composition) {
            return "";
        }

        List<ITVKMediaTrack> audioTracks = composition.getAllAudioTracks();

        if (null == audioTracks || 0 == audioTracks.size()) {
            return "";
        }

        List<ITVKAudioMixInputParams> paramss = audioMix.getAllAudioMixInputParams();

        if (null == paramss || 0 == paramss.size()) {
            return "";
        }

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {

            serializer.setOutput(writer);
            serializer.startDocument(XML_TAG_UTF8, true);
            // The root element here is effects rather than assets, so this document is separate
            // from the one built by buildAssetXmlFromComposition.
            serializer.startTag("", XML_TAG_EFFECT);
            serializer.startTag("", XML_TAG_AUDIO_TRACKS);

            for (ITVKAudioMixInputParams param : paramss) {
                // A null param, or one without a track, is skipped, so no audio_track element is
                // opened for it.
                if (null == param || null == param.getTrack()) {
                    continue;
                }

                serializer.startTag("", XML_TAG_AUDIO_TRACK);
                serializer.startTag("", XML_TAG_TRACK_ID);
                serializer.text(Integer.toString(param.getTrack().getTrackId()));
                serializer.endTag("", XML_TAG_TRACK_ID);

                // The cast is needed for the ramp list and volume; an ITVKAudioMixInputParams that
                // is not a TVKAudioMixInputParams throws ClassCastException here.
                dealAudioVolumeXml(serializer, (TVKAudioMixInputParams) param);

                serializer.endTag("", XML_TAG_AUDIO_TRACK);
            }

            serializer.endTag("", XML_TAG_AUDIO_TRACKS);
            serializer.endTag("", XML_TAG_EFFECT);
            serializer.endDocument();

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

        return writer.toString();
    }

    /**
     * Writes an audio clip untrimmed by forwarding interval 0.
     */
    private static void dealWithAudioClip(XmlSerializer serializer, ITVKMediaTrackClip item) {
        dealClipWithInterval(serializer, item, 0);
    }

    /**
     * Writes a video clip untrimmed by forwarding interval 0.
     */
    private static void dealWithVideoClip(XmlSerializer serializer, ITVKMediaTrackClip item) {
        dealClipWithInterval(serializer, item, 0);
    }

    /**
     * interval is the amount of timeline time to remove from the end of the clip, and 0 means the
     * clip is kept whole. A clip whose original duration is zero or negative is dropped with only
     * a debug log, so it leaves no track_clip. Otherwise the writer is chosen by the clip's
     * concrete class, and a clip of any class not listed here writes nothing.
     */
    private static void dealClipWithInterval(XmlSerializer serializer, ITVKMediaTrackClip item, long interval) {

        if (item.getOriginalDuration() <= 0) {
            Logger.d(TAG, "clip duration is 0 , drop it , file name :" + item.getFilePath());
            return;
        }

        // 根据片段类型分别处理
        if (item instanceof TVKEmptyTrackClip) {
            dealEmptyTrackClip(serializer, item, interval);
        } else if (item instanceof TVKMediaCompositionTrackClip) {
            dealNormalTrackClip(serializer, item, interval);
        } else if (item instanceof TVKMultiTrackClip) {
            dealMultiTrackClip(serializer, item, interval);
        } else if (item instanceof TVKOnlineMultiTrackClip) {
            dealOnlineMultiTrackClip(serializer, item, interval);
        }
    }

    /**
     * A placeholder clip has no path and no start or end time, only its id, flag "1" and a play
     * time. The play time is the timeline duration minus the interval; for example, 3000 with
     * interval 500 gives 2500.
     */
    private static void dealEmptyTrackClip(XmlSerializer serializer, ITVKMediaTrackClip item, long interval) {
        try {
            serializer.startTag("", XML_TAG_TRACK_CLIP);

            serializer.startTag("", XML_TAG_CLIP_ID);
            serializer.text(Integer.toString(item.getClipId()));
            serializer.endTag("", XML_TAG_CLIP_ID);

            // 添加空视频片段标记
            serializer.startTag("", XML_TAG_CLIP_PLACE_HOLDER);
            serializer.text(EMPTY_CLIP_FLAG);

            serializer.endTag("", XML_TAG_CLIP_PLACE_HOLDER);

            serializer.startTag("", XML_TAG_CLIP_PLAY_TIME);
            if (interval > 0) {
                serializer.text(Long.toString(item.getTimelineDuration() - interval));
            } else {
                serializer.text(Long.toString(item.getTimelineDuration()));
            }
            serializer.endTag("", XML_TAG_CLIP_PLAY_TIME);

            serializer.endTag("", XML_TAG_TRACK_CLIP);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }


    /**
     * Writes a file-backed clip: its path, its source start and end times, and its play time on
     * the timeline. When interval is positive, both the end time and the play time are shortened.
     */
    private static void dealNormalTrackClip(XmlSerializer serializer, ITVKMediaTrackClip item, long interval) {
        try {
            serializer.startTag("", XML_TAG_TRACK_CLIP);

            serializer.startTag("", XML_TAG_CLIP_ID);
            serializer.text(Integer.toString(item.getClipId()));
            serializer.endTag("", XML_TAG_CLIP_ID);

            // 添加正常视频片段标记
            serializer.startTag("", XML_TAG_CLIP_PLACE_HOLDER);
            serializer.text(NORMAL_CLIP_FLAG);
            serializer.endTag("", XML_TAG_CLIP_PLACE_HOLDER);

            serializer.startTag("", XML_TAG_CLIP_PATH);
            serializer.text(item.getFilePath());
            serializer.endTag("", XML_TAG_CLIP_PATH);

            serializer.startTag("", XML_TAG_CLIP_START_TIME);
            serializer.text(Long.toString(item.getStartTime()));
            serializer.endTag("", XML_TAG_CLIP_START_TIME);

            // 会传递 endtime
            if (interval > 0) {
                long endTime;
                long playTime;
                // 单片段内，整个片段都在用
                if (item.getTimelineDuration() == (item.getEndTime() - item.getStartTime())) {
                    endTime = item.getEndTime() - interval;
                    playTime = item.getTimelineDuration() - interval;
                } else {
                    playTime = item.getTimelineDuration() - interval;
                    // Otherwise the interval is in timeline time and is scaled into source time by
                    // span divided by timeline. For example, start 0, end 8000, timeline 4000 and
                    // interval 1000 give 1000 / 4000 * 8000 = 2000, so end 6000 and play 3000. The
                    // float division keeps the fraction until the cast truncates it.
                    endTime = item.getEndTime() - (long) ((float) interval / item.getTimelineDuration() * (item.getEndTime() - item.getStartTime()));
                }

                serializer.startTag("", XML_TAG_CLIP_END_TIME);
                serializer.text(Long.toString(endTime));
                serializer.endTag("", XML_TAG_CLIP_END_TIME);

                serializer.startTag("", XML_TAG_CLIP_PLAY_TIME);
                serializer.text(Long.toString(playTime));
                serializer.endTag("", XML_TAG_CLIP_PLAY_TIME);
            } else {
                // An untrimmed clip keeps its own end time and timeline duration.
                serializer.startTag("", XML_TAG_CLIP_END_TIME);
                serializer.text(Long.toString(item.getEndTime()));
                serializer.endTag("", XML_TAG_CLIP_END_TIME);

                serializer.startTag("", XML_TAG_CLIP_PLAY_TIME);
                serializer.text(Long.toString(item.getTimelineDuration()));
                serializer.endTag("", XML_TAG_CLIP_PLAY_TIME);
            }

            serializer.endTag("", XML_TAG_TRACK_CLIP);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Splits one clip backed by several consecutive files into one track_clip for each file that
     * overlaps the clip's source range, from getStartTime up to maxEndTime. Times are made local
     * to each file, and clip_id is set to the file index, not to the clip's id.
     */
    private static void dealMultiTrackClip(XmlSerializer serializer, ITVKMediaTrackClip item, long interval) {
        try {
            TVKMultiTrackClip clip = (TVKMultiTrackClip) item;

            // 当前分段在整个片段中的起始位置
            long segmentStart = 0;
            // times is timeline time per unit of source time; for example, a timeline of 6000 over
            // a source span of 3000 gives 2.0. A span of 0 gives an infinite or NaN ratio in
            // double arithmetic rather than an exception.
            double times = (double) item.getTimelineDuration() / (item.getEndTime() - item.getStartTime());
            // Converts the kept timeline length back into a source position. For example, timeline
            // 6000, interval 2000, times 2.0 and start 1000 give 4000 / 2.0 + 1000 = 3000.
            long maxEndTime = (long) ((item.getTimelineDuration() - interval) / times) + item.getStartTime();

            for (int i = 0; i < clip.getMediaInfos().length; i++) {
                ITVKMediaTrackClip.MediaInfo info = clip.getMediaInfos()[i];
                long endTime;
                // endTime starts as the length of this file, taken from videoDuration for type 1
                // and from audioDuration otherwise. It is replaced by a local cut point only when
                // the range ends inside this file.
                if (clip.getMediaType() == 1) {
                    endTime = info.videoDuration;
                } else {
                    endTime = info.audioDuration;
                }

                boolean access = false;
                // The files are laid end to end, so segmentStart is the total length of all
                // earlier files.
                long segmentEnd = segmentStart + endTime;
                long startTime = 0;
                // This is the file that holds the clip's start, so the start is made local to it.
                if (clip.getStartTime() >= segmentStart && clip.getStartTime() < segmentEnd) {
                    access = true;
                    startTime = clip.getStartTime() - segmentStart;

                }

                // This file lies wholly inside the range, so it is written from 0 to its full
                // length.
                if (clip.getStartTime() < segmentStart && maxEndTime > segmentEnd) {
                    access = true;
                    startTime = 0;
                }

                // This is the file that holds the range end. A file that holds both ends gets both
                // adjustments. For example, with three files of 4000, a start of 3000 and a
                // maxEndTime of 9000, the files are written as 3000 to 4000, 0 to 4000, and 0 to
                // 1000.
                if (maxEndTime > segmentStart && maxEndTime <= segmentEnd) {
                    endTime = maxEndTime - segmentStart;
                    access = true;
                }

                if (access) {
                    serializer.startTag("", XML_TAG_TRACK_CLIP);
                    serializer.startTag("", XML_TAG_CLIP_ID);
                    serializer.text(Integer.toString(i));
                    serializer.endTag("", XML_TAG_CLIP_ID);

                    // 添加正常视频片段标记
                    serializer.startTag("", XML_TAG_CLIP_PLACE_HOLDER);
                    serializer.text(NORMAL_CLIP_FLAG);
                    serializer.endTag("", XML_TAG_CLIP_PLACE_HOLDER);

                    serializer.startTag("", XML_TAG_CLIP_PATH);
                    serializer.text(clip.getFilePaths()[i]);
                    serializer.endTag("", XML_TAG_CLIP_PATH);

                    serializer.startTag("", XML_TAG_CLIP_START_TIME);
                    serializer.text(Long.toString(startTime));
                    serializer.endTag("", XML_TAG_CLIP_START_TIME);

                    serializer.startTag("", XML_TAG_CLIP_END_TIME);
                    serializer.text(Long.toString(endTime));
                    serializer.endTag("", XML_TAG_CLIP_END_TIME);

                    serializer.startTag("", XML_TAG_CLIP_PLAY_TIME);
                    // The local source span is scaled back to timeline time. Each cast truncates,
                    // so the parts can add up to less than the clip's timeline duration by under
                    // one unit per file.
                    serializer.text(Long.toString((long) ((endTime - startTime) * times)));
                    serializer.endTag("", XML_TAG_CLIP_PLAY_TIME);

                    serializer.endTag("", XML_TAG_TRACK_CLIP);
                }

                // Advances to the next file's offset, which must happen even for files that are
                // not written.
                segmentStart = segmentEnd;

            }

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Applies the same per-file split as dealMultiTrackClip to a TVKOnlineMultiTrackClip, reading
     * its media infos and file paths and writing the same elements.
     */
    private static void dealOnlineMultiTrackClip(XmlSerializer serializer, ITVKMediaTrackClip item, long interval) {
        try {
            TVKOnlineMultiTrackClip clip = (TVKOnlineMultiTrackClip) item;

            // 当前分段在整个片段中的起始位置
            long segmentStart = 0;
            double times = (double) item.getTimelineDuration() / (item.getEndTime() - item.getStartTime());
            long maxEndTime = (long) ((item.getTimelineDuration() - interval) / times) + item.getStartTime();

            for (int i = 0; i < clip.getMediaInfos().length; i++) {
                ITVKMediaTrackClip.MediaInfo info = clip.getMediaInfos()[i];
                long endTime;
                if (clip.getMediaType() == 1) {
                    endTime = info.videoDuration;
                } else {
                    endTime = info.audioDuration;
                }

                boolean access = false;
                long segmentEnd = segmentStart + endTime;
                long startTime = 0;
                if (clip.getStartTime() >= segmentStart && clip.getStartTime() < segmentEnd) {
                    access = true;
                    startTime = clip.getStartTime() - segmentStart;

                }

                if (clip.getStartTime() < segmentStart && maxEndTime > segmentEnd) {
                    access = true;
                    startTime = 0;
                }

                if (maxEndTime > segmentStart && maxEndTime <= segmentEnd) {
                    endTime = maxEndTime - segmentStart;
                    access = true;
                }

                if (access) {
                    serializer.startTag("", XML_TAG_TRACK_CLIP);
                    serializer.startTag("", XML_TAG_CLIP_ID);
                    serializer.text(Integer.toString(i));
                    serializer.endTag("", XML_TAG_CLIP_ID);

                    // 添加正常视频片段标记
                    serializer.startTag("", XML_TAG_CLIP_PLACE_HOLDER);
                    serializer.text(NORMAL_CLIP_FLAG);
                    serializer.endTag("", XML_TAG_CLIP_PLACE_HOLDER);

                    serializer.startTag("", XML_TAG_CLIP_PATH);
                    // Paths are read by the same index i as the media infos, so getFilePaths()
                    // needs an entry for every info.
                    serializer.text(clip.getFilePaths()[i]);
                    serializer.endTag("", XML_TAG_CLIP_PATH);

                    serializer.startTag("", XML_TAG_CLIP_START_TIME);
                    serializer.text(Long.toString(startTime));
                    serializer.endTag("", XML_TAG_CLIP_START_TIME);

                    serializer.startTag("", XML_TAG_CLIP_END_TIME);
                    serializer.text(Long.toString(endTime));
                    serializer.endTag("", XML_TAG_CLIP_END_TIME);

                    serializer.startTag("", XML_TAG_CLIP_PLAY_TIME);
                    serializer.text(Long.toString((long) ((endTime - startTime) * times)));
                    serializer.endTag("", XML_TAG_CLIP_PLAY_TIME);

                    serializer.endTag("", XML_TAG_TRACK_CLIP);
                }

                segmentStart = segmentEnd;

            }

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes volume elements for one clip. interval is treated as the clip's start on the timeline
     * and maxTime as its timeline end. Ramp times are mapped into source time as start + (rampTime
     * - interval) * times, where times is the source span divided by the timeline duration. A null
     * serializer, null params or null clip returns the serializer untouched.
     */
    private static XmlSerializer dealAudioMixXml(XmlSerializer serializer, TVKAudioMixInputParams params, ITVKMediaTrackClip item, long interval) {
        try {

            if (null == serializer || null == params || null == item) {
                return serializer;
            }

            List<TVKAudioMixInputParams.VolumeRamp> list = params.getVolumeRampList();

            if (null != list && list.size() > 0) {
                float times = (float) (item.getEndTime() - item.getStartTime()) / item.getTimelineDuration();
                long maxTime = interval + item.getTimelineDuration();
                long startTime = item.getStartTime();
                long endTime = item.getEndTime();
                for (TVKAudioMixInputParams.VolumeRamp ramp : list) {

                    // startTime and endTime are declared outside the loop, so a value set for one
                    // ramp carries into later ramps that change only the other bound. For example,
                    // a clip from 2000 to 6000 with timeline 2000, interval 10000 and a ramp from
                    // 10500 to 11000 gives startTime 3000 and leaves endTime at 6000.
                    if (interval <= ramp.mTimeRange.mStartTime && maxTime > ramp.mTimeRange.mStartTime) {
                        startTime = item.getStartTime() + (long) ((ramp.mTimeRange.mStartTime - interval) * times);
                    } else if (interval >= ramp.mTimeRange.mStartTime && maxTime > ramp.mTimeRange.mEndTime) {
                        endTime = item.getStartTime() + (long) ((ramp.mTimeRange.mEndTime - interval) * times);
                    } else if (interval <= ramp.mTimeRange.mStartTime && maxTime > ramp.mTimeRange.mEndTime) {
                        startTime = item.getStartTime() + (long) ((ramp.mTimeRange.mStartTime - interval) * times);
                        endTime = item.getStartTime() + (long) ((ramp.mTimeRange.mEndTime - interval) * times);
                    } else {
                        // A ramp matching none of the overlap cases writes no volume element.
                        continue;
                    }

                    serializer.startTag("", XML_TAG_VOLUME);

                    serializer.startTag("", XML_TAG_VOLUME_START_TIME);
                    serializer.text(Long.toString(startTime));
                    serializer.endTag("", XML_TAG_VOLUME_START_TIME);

                    serializer.startTag("", XML_TAG_VOLUME_END_TIME);
                    serializer.text(Long.toString(endTime));
                    serializer.endTag("", XML_TAG_VOLUME_END_TIME);

                    serializer.startTag("", XML_TAG_VOLUME_START_VOLUME);
                    serializer.text(Float.toString(ramp.mStartVolume));
                    serializer.endTag("", XML_TAG_VOLUME_START_VOLUME);

                    serializer.startTag("", XML_TAG_VOLUME_END_VOLUME);
                    serializer.text(Float.toString(ramp.mEndVolume));
                    serializer.endTag("", XML_TAG_VOLUME_END_VOLUME);
                    serializer.endTag("", XML_TAG_VOLUME);
                }
            }

            // 添加全局音量的逻辑
            if (params.getVolume() != 1) {
                serializer.startTag("", XML_TAG_VOLUME);

                serializer.startTag("", XML_TAG_VOLUME_START_TIME);
                serializer.text(Long.toString(item.getStartTime()));
                serializer.endTag("", XML_TAG_VOLUME_START_TIME);

                serializer.startTag("", XML_TAG_VOLUME_END_TIME);
                serializer.text(Long.toString(item.getEndTime()));
                serializer.endTag("", XML_TAG_VOLUME_END_TIME);

                serializer.startTag("", XML_TAG_VOLUME_START_VOLUME);
                serializer.text(Float.toString(params.getVolume()));
                serializer.endTag("", XML_TAG_VOLUME_START_VOLUME);

                serializer.startTag("", XML_TAG_VOLUME_END_VOLUME);
                serializer.text(Float.toString(params.getVolume()));
                serializer.endTag("", XML_TAG_VOLUME_END_VOLUME);
                serializer.endTag("", XML_TAG_VOLUME);
            }

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

        return serializer;
    }

    /**
     * For params whose track is itself a clip, ramp times are offsets from the clip's start and
     * are mapped as start + offset * times. For example, clip start 1000, span 4000 and timeline
     * 2000 give times 2.0, so a ramp from 500 to 1500 becomes 2000 to 4000.
     */
    private static XmlSerializer dealAudioMixXmlFromClip(XmlSerializer serializer, TVKAudioMixInputParams params) {
        try {
            // instanceof is false for a null track as well, so this one check also covers params
            // that have no track.
            if (null == serializer || null == params || !(params.getTrack() instanceof ITVKMediaTrackClip)) {
                return serializer;
            }

            ITVKMediaTrackClip item = (ITVKMediaTrackClip) params.getTrack();
            List<TVKAudioMixInputParams.VolumeRamp> list = params.getVolumeRampList();
            if (null != list && list.size() > 0) {

                float times = (float) (item.getEndTime() - item.getStartTime()) / item.getTimelineDuration();
                for (TVKAudioMixInputParams.VolumeRamp ramp : list) {
                    serializer.startTag("", XML_TAG_VOLUME);
                    serializer.startTag("", XML_TAG_VOLUME_START_TIME);
                    serializer.text(Long.toString(item.getStartTime() + (long)(ramp.mTimeRange.mStartTime * times)));
                    serializer.endTag("", XML_TAG_VOLUME_START_TIME);

                    serializer.startTag("", XML_TAG_VOLUME_END_TIME);
                    serializer.text(Long.toString(item.getStartTime() + (long)(ramp.mTimeRange.mEndTime * times)));
                    serializer.endTag("", XML_TAG_VOLUME_END_TIME);

                    serializer.startTag("", XML_TAG_VOLUME_START_VOLUME);
                    serializer.text(Float.toString(ramp.mStartVolume));
                    serializer.endTag("", XML_TAG_VOLUME_START_VOLUME);

                    serializer.startTag("", XML_TAG_VOLUME_END_VOLUME);
                    serializer.text(Float.toString(ramp.mEndVolume));
                    serializer.endTag("", XML_TAG_VOLUME_END_VOLUME);
                    serializer.endTag("", XML_TAG_VOLUME);
                }
            }

            // 添加全局音量的逻辑
            if (params.getVolume() != 1) {
                serializer.startTag("", XML_TAG_VOLUME);

                serializer.startTag("", XML_TAG_VOLUME_START_TIME);
                serializer.text(Long.toString(item.getStartTime()));
                serializer.endTag("", XML_TAG_VOLUME_START_TIME);

                serializer.startTag("", XML_TAG_VOLUME_END_TIME);
                serializer.text(Long.toString(item.getEndTime()));
                serializer.endTag("", XML_TAG_VOLUME_END_TIME);

                serializer.startTag("", XML_TAG_VOLUME_START_VOLUME);
                serializer.text(Float.toString(params.getVolume()));
                serializer.endTag("", XML_TAG_VOLUME_START_VOLUME);

                serializer.startTag("", XML_TAG_VOLUME_END_VOLUME);
                serializer.text(Float.toString(params.getVolume()));
                serializer.endTag("", XML_TAG_VOLUME_END_VOLUME);
                serializer.endTag("", XML_TAG_VOLUME);
            }

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

        return serializer;
    }

    /**
     * Writes ramp times exactly as given, in track timeline values, followed by the global volume
     * over 0 to the track's timeline duration. buildAudioEffectXml calls this after writing the
     * track_id, and it has already skipped params with a null track.
     */
    private static XmlSerializer dealAudioVolumeXml(XmlSerializer serializer, TVKAudioMixInputParams params) {
        try {
            if (null == serializer || null == params) {
                return serializer;
            }

            // The track is read here only to bound the global volume range.
            ITVKMediaTrack track = params.getTrack();
            List<TVKAudioMixInputParams.VolumeRamp> list = params.getVolumeRampList();
            if (null != list && list.size() > 0) {

                for (TVKAudioMixInputParams.VolumeRamp ramp : list) {
                    serializer.startTag("", XML_TAG_VOLUME);
                    serializer.startTag("", XML_TAG_VOLUME_START_TIME);
                    serializer.text(Long.toString(ramp.mTimeRange.mStartTime));
                    serializer.endTag("", XML_TAG_VOLUME_START_TIME);

                    serializer.startTag("", XML_TAG_VOLUME_END_TIME);
                    serializer.text(Long.toString(ramp.mTimeRange.mEndTime));
                    serializer.endTag("", XML_TAG_VOLUME_END_TIME);

                    serializer.startTag("", XML_TAG_VOLUME_START_VOLUME);
                    serializer.text(Float.toString(ramp.mStartVolume));
                    serializer.endTag("", XML_TAG_VOLUME_START_VOLUME);

                    serializer.startTag("", XML_TAG_VOLUME_END_VOLUME);
                    serializer.text(Float.toString(ramp.mEndVolume));
                    serializer.endTag("", XML_TAG_VOLUME_END_VOLUME);
                    serializer.endTag("", XML_TAG_VOLUME);
                }
            }

            // 添加全局音量的逻辑
            if (params.getVolume() != 1) {
                serializer.startTag("", XML_TAG_VOLUME);

                serializer.startTag("", XML_TAG_VOLUME_START_TIME);
                serializer.text(Long.toString(0));
                serializer.endTag("", XML_TAG_VOLUME_START_TIME);

                serializer.startTag("", XML_TAG_VOLUME_END_TIME);
                serializer.text(Long.toString(track.getTimelineDuration()));
                serializer.endTag("", XML_TAG_VOLUME_END_TIME);

                serializer.startTag("", XML_TAG_VOLUME_START_VOLUME);
                serializer.text(Float.toString(params.getVolume()));
                serializer.endTag("", XML_TAG_VOLUME_START_VOLUME);

                serializer.startTag("", XML_TAG_VOLUME_END_VOLUME);
                serializer.text(Float.toString(params.getVolume()));
                serializer.endTag("", XML_TAG_VOLUME_END_VOLUME);
                serializer.endTag("", XML_TAG_VOLUME);
            }

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

        return serializer;
    }

    // 将异常（包括受检异常）原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, and at each call site T is inferred as
        // RuntimeException, so the private writers pass the serializer's IOException on to the
        // public builders, which declare it. This method never returns normally.
        // Its RuntimeException return type only lets callers write "throw sneakyThrow(e)" so the
        // compiler sees the branch end.
        throw (T) thrown;
    }
}
