/*
 * Reports video-on-demand quality under the report name "boss_cmd_vod". onReport first copies
 * event data into vodInfo, the seek trail, the start position and the Dolby codec-change history.
 * It then hands the event to QualityReportBase, and afterwards derives the play source and DLNA
 * flag from event 12. fillCommonParams turns this state into report fields, and resetState clears
 * it back to its sentinels of -1 and 0. All these methods synchronize on the same instance, so
 * state updates and parameter filling never interleave.
 */
package com.tencent.qqlive.multimedia.tvkplayer.report;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamsBuilder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.PlayStatsReporter;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;

import java.util.Map;

final public class BossCmdVodReport extends QualityReportBase {
    private static final String TAG = "TVKBossCmdVodReport[TVKBossCmdVodReport.java]";

    /**
     * 点播播放信息
     */
    private static class VodInfo {
        /**
         * Event 202 fills the format, vid and effect type; event 102 the duration; events 16, 107,
         * 108 and 113 the exit time; event 4000 the speed ratio; and event 12 the DLNA flag and
         * play source. seekRecord starts empty so that appending builds the trail.
         */
        private int videoFormat;
        private long durationMs;
        private boolean useDlna;
        private String vid;
        private int playSource;
        private String seekRecord = "";
        private long exitTime;
        private String speedRatio;
        private String effectType;
    }

    private VodInfo vodInfo = new VodInfo();

    /**
     * 上次快进到的值
     */
    private long lastSeekEnd = -1l;

    /**
     * 起播时间
     */
    private long startPosition = 0;

    /**
     * Dolby parameter
     */
    private static class DolbyAudioInfo{
        /**
         * These underscore-joined strings stay null until the first codec change from event 6600.
         */
        private String videoType;
        private String audioType;
        private String decoderType;
        private String jointTime;
    }
    private DolbyAudioInfo dolbyInfo = new DolbyAudioInfo();
    /**
     * The codec pair last recorded by parseDolbyParam, with -1 before any, and the play time at
     * that change.
     */
    private int videoCodec = -1;
    private int audioCodec = -1;
    private long playTimeMark = 0;

    public BossCmdVodReport(Context context) {
        super(context, "boss_cmd_vod");
    }

    @Override
    protected synchronized void resetState() {
        // New info objects and the restored sentinels make the next play start with no seek trail,
        // no start position and no codec history.
        vodInfo = new VodInfo();
        dolbyInfo = new DolbyAudioInfo();
        videoCodec = -1;
        audioCodec = -1;
        playTimeMark = 0;
        super.resetState();
        lastSeekEnd = -1l;
        startPosition = 0;
    }

    @Override
    protected synchronized void fillCommonParams(ParamsBuilder params) {
        super.fillCommonParams(params);
        params.put("playno", 0);// 播放序号

        // 视频格式
        params.put("vodf", vodInfo.videoFormat);

        // 单位秒，本次播放文件的总时长
        params.put("vtime", vodInfo.durationMs / 1000);

        // true表示是DLNA协议
        params.put("use_dlna", vodInfo.useDlna ? 1 : 0);

        // 播放的视频Id，表示视频id
        params.put("vid", vodInfo.vid);

        // 播放源
        params.put("play_source", vodInfo.playSource);

        // 拖动进度记录，多条以|分隔
        params.put("seek_record", vodInfo.seekRecord);

        // 最后一次预览的时间：最后一次有seek时，上报最后一次seek的seekEndPs；其他情况上报起播时间
        params.put("last_preview_span",
                !TextUtils.isEmpty(vodInfo.seekRecord) && lastSeekEnd >= 0 ? lastSeekEnd : startPosition);

        // 退出播放时间
        params.put("exit_time", vodInfo.exitTime > 0 ? vodInfo.exitTime : startPosition);

        params.put("speed_ratio", vodInfo.speedRatio);

        // effect type
        params.put("effecttype", vodInfo.effectType);


        // Dolby parameter
        params.put("joint_video_type", dolbyInfo.videoType == null ? "" : dolbyInfo.videoType);
        params.put("joint_audio_type", dolbyInfo.audioType == null ? "" : dolbyInfo.audioType);
        params.put("joint_audio_decode_type", dolbyInfo.decoderType == null ? "" : dolbyInfo.decoderType);
        params.put("joint_duration", dolbyInfo.jointTime);
        Logger.info(TAG, "DolbyAudioParam--->videoType:" + dolbyInfo.videoType
                + ", audioType:" + dolbyInfo.audioType + ", AudioDecoderType:"
                + dolbyInfo.decoderType + ", jointTime:" + dolbyInfo.jointTime + "\uff0c"
                + "playTime:" + this.getPlayTime());

        // Only an exact "0" matches, meaning a codec value of 0 with no later change appended.
        // Each fill that matches creates a new PlayStatsReporter and reports.
        if ("0".equals(dolbyInfo.videoType) || "0".equals(dolbyInfo.audioType)) {
            new PlayStatsReporter().report();
        }
    }

    @Override
    public synchronized void onReport(int eventType, int player_id, int play_error_type, String description, Object param) {
        try {
            // 保存Info
            switch (eventType) {
                case 202:
                    vodInfo.videoFormat = ParseUtils.optValue((Map<String, Object>) param,
                            "videoformatid",
                            vodInfo.videoFormat);
                    vodInfo.vid = ParseUtils.optValue((Map<String, Object>) param,
                            "vid",
                            vodInfo.vid);
                    vodInfo.effectType = ParseUtils.optValue((Map<String, Object>) param,
                            "effect_type", vodInfo.effectType);
                    break;
                case 109:
                    // A missing seek start or end counts as 0.
                    long seekStart = ParseUtils.optValue((Map<String, Object>) param,
                            "seekpstime",
                            0L);
                    long seekEnd = ParseUtils.optValue((Map<String, Object>) param,
                            "seeketime",
                            0L);
                    if (!TextUtils.isEmpty(vodInfo.seekRecord)) {
                        vodInfo.seekRecord += "|";
                    }
                    // Each segment runs from the previous seek end (or the start position) to the
                    // seek start and then the seek end. From start 5000, seeking from 30000 to
                    // 60000 and then from 90000 to 10000 gives
                    // "5000-30000-60000|60000-90000-10000".
                    vodInfo.seekRecord += String.valueOf(lastSeekEnd == -1 ? startPosition : lastSeekEnd) + "-"
                            + String.valueOf(seekStart) + "-" + String.valueOf(seekEnd);
                    lastSeekEnd = seekEnd;
                    break;
                case 102:
                    vodInfo.durationMs = ParseUtils.optValue((Map<String, Object>) param,
                            "duration", vodInfo.durationMs);
                    break;
                case 5:
                    // Only this case checks the param type; the other cases cast it, so a non-Map
                    // param throws, the catch logs it, and super.onReport is skipped.
                    if (param != null && param instanceof Map) {
                        startPosition = ParseUtils.optValue((Map<String, Object>) param,
                                "startposition", startPosition);
                    }
                    break;
                case 16:
                    vodInfo.exitTime = ParseUtils.optValue((Map<String, Object>) param,
                            "currentposition", vodInfo.exitTime);
                    break;
                case 107:
                    // When switchDefn is "true" in any case, the method returns early and skips
                    // the exit time, the joint-time update and super.onReport. A non-String value
                    // throws ClassCastException.
                    String switchFlag =  ((Map<String, Object>) param).
                            get("switchDefn") == null ? ""
                            : (String)(((Map<String, Object>) param).
                            get("switchDefn"));
                    if (!TextUtils.isEmpty(switchFlag) && switchFlag.equalsIgnoreCase("true")) {
                        return;
                    }
                    // 非切换清晰度时，按以下事件继续处理
                case 108:
                case 113:
                    // Records the exit position and then closes the current Dolby segment through
                    // sendInitReport.
                    vodInfo.exitTime = ParseUtils.optValue((Map<String, Object>) param,
                            "currentposition", vodInfo.exitTime);
                    sendInitReport();
                    break;
                case 4000:
                    vodInfo.speedRatio = ParseUtils.optValue((Map<String, Object>) param,
                            "speed_ratio", vodInfo.speedRatio);
                    break;
                case 6600:
                    // Falls into default, which only breaks.
                    parseDolbyParam(param);
                default:
                    break;
            }

            // Every event reaches the base class except an early return for a definition switch or
            // an exception thrown above.
            super.onReport(eventType, player_id, play_error_type, description, param);

            // 特殊处理
            switch (eventType) {
                case 12:
                    // This runs after super.onReport, so the base handles event 12 before
                    // playSource and useDlna change. Play types that are not mapped here, such as
                    // 6, give source 0; for example, type 2 maps to 1.
                    if (param instanceof TVKPlayerVideoInfo) {
                        int source = 0;
                        switch (((TVKPlayerVideoInfo) param).getPlayType()) {
                            case 1:
                                source = 3;
                                break;
                            case 2:
                                source = 1;
                                break;
                            case 3:
                                source = 2;
                                break;
                            case 4:
                                source = 4;
                                break;
                            case 5:
                                source = 6;
                                break;
                            case 7:
                                source = 7;
                                break;
                            case 8:
                                source = 8;
                                break;
                            default:
                                break;
                        }
                        // The "use_dlna" config value is compared ignoring case and defaults to
                        // "false".
                        vodInfo.useDlna = ((TVKPlayerVideoInfo) param)
                                .getConfigMapValue("use_dlna", "false").equalsIgnoreCase("true");
                        vodInfo.playSource = source;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void release() {
    }

    private void parseDolbyParam(Object param) {
        // A null param throws here, and the catch in onReport logs it.
        Logger.info(TAG, "dealDolbyAudioParam--->obj:" + param.toString());
        // Missing keys fall back to the current codecs and mark, so an event without them records
        // nothing.
        int videoType = ParseUtils.optValue((Map<String, Object>) param,
                "videocodec", videoCodec);
        int audioType = ParseUtils.optValue((Map<String, Object>) param,
                "audiocodec", audioCodec);
        long playTime = ParseUtils.optValue((Map<String, Object>) param,
                "playtime", playTimeMark);
        // History grows only when the codec pair changes. Example: (1,2) at 0, then (1,5) at
        // 40000, then (1,2) at 70000 gives videoType "1_1_1", audioType "2_5_2", decoderType
        // "1_0_1" and jointTime "40000_30000". The first joint entry is an absolute play time and
        // later entries are differences from the previous mark.
        if (videoType != videoCodec || audioType != audioCodec) {
            if (TextUtils.isEmpty(dolbyInfo.videoType)) {
                dolbyInfo.videoType = String.valueOf(videoType);
                dolbyInfo.audioType = String.valueOf(audioType);
                dolbyInfo.decoderType = getAudioDecoderType(audioType);
            } else {
                dolbyInfo.videoType += "_" + String.valueOf(videoType);
                dolbyInfo.audioType += "_" + String.valueOf(audioType);
                dolbyInfo.decoderType += "_" + getAudioDecoderType(audioType);
                if (TextUtils.isEmpty(dolbyInfo.jointTime)) {
                    dolbyInfo.jointTime = String.valueOf(playTime);
                } else {
                    dolbyInfo.jointTime += "_" + String.valueOf(playTime - playTimeMark);
                }
            }
            this.videoCodec = videoType;
            this.audioCodec = audioType;
            playTimeMark = playTime;
        }
    }

    private String getAudioDecoderType(int audioType) {
        // Audio codecs 2, 3 and 4 give "1"; all other values give "0".
        if (audioType == 2 || audioType == 3 || audioType == 4) {
            return "1";
        }else {
            return "0";
        }
    }

    /**
     * With no codec change recorded, jointTime becomes the whole play time; otherwise it appends
     * the time since the last change. Example: a mark of 70000 and a play time of 100000 append
     * "_30000". Each of events 107, 108 and 113 calls this again and appends another entry.
     */
    private void sendInitReport(){
        if (TextUtils.isEmpty(dolbyInfo.jointTime)) {
            dolbyInfo.jointTime = String.valueOf(getPlayTime());
        } else {
            dolbyInfo.jointTime += "_" + String.valueOf(getPlayTime() - playTimeMark);
        }
    }
}
