/*
 * Collects facts about one playback from player messages passed to onReport, and turns selected
 * milestone messages into one report each under the command boss_cmd_vv. Messages 0, 1, 5, 11, 12,
 * 15 and 101 only fill the shared VvState, the serial counter or sourceUrl. Messages 102, 103,
 * 201, 202, 301, 302, 501, 502, 6400 and 6401 call reportStage with a stage from 5 to 14. That
 * call builds parameters from the state at that moment and hands them to a background executor,
 * which adds device fields and sends them. A report captures state when its stage fires, so state
 * messages must arrive earlier for their values to appear. Messages 107, 108 and 113 clear the
 * state and the once-only stage flags, except a 107 that marks a definition switch.
 */
package com.tencent.qqlive.multimedia.tvkplayer.report;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.BaseInfo;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.utils.BossReporter;
import com.tencent.qqlive.multimedia.tvkcommon.utils.CpuUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamsBuilder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.UrlUtils;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.TVKLiveVideoInfo;

import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Relies on QualityReportBase for fillCommonParams, resetState and onReport, and calls each of
 * them before its own work.
 */
public final class BossCmdVvReport extends QualityReportBase {

    /**
     * Passed to BossReporter.report when a stage is sent; the device fields themselves are read
     * through the application context from TVKCommParams.
     */
    private Context context2;
    /**
     * Replaced with a new instance by resetState and read whenever a stage fires, so it holds only
     * the current playback's values.
     */
    private BossCmdVvReport.VvState stats = new BossCmdVvReport.VvState();
    /**
     * Incremented on message 15 and never cleared by resetState, so it counts playbacks over the
     * life of this object rather than per playback.
     */
    private int serialNumber = 0;
    /**
     * Set by message 5 and consulted by applyPlayerVideoInfo only when the play type matches none
     * of its known values, so message 5 must precede message 12 for local-URL detection to work.
     */
    private String sourceUrl = "";

    /**
     * One flag per stage from 5 to 14; each is set when its stage is first sent, and an odd
     * stage's flag also feeds ad_report_status for the even stage after it.
     */
    private boolean stage5Sent = false;
    private boolean stage6Sent = false;
    private boolean stage7Sent = false;
    private boolean stage8Sent = false;
    private boolean stage9Sent = false;
    private boolean stage10Sent = false;
    private boolean stage11Sent = false;
    private boolean stage12Sent = false;
    private boolean stage13Sent = false;
    private boolean stage14Sent = false;

    /**
     * The command name handed to the base class is the same one used when sending in reportStage.
     */
    public BossCmdVvReport(Context context) {
        super(context, "boss_cmd_vv");
        this.context2 = context;
    }

    /**
     * Calls the base class's common fields first and then adds this playback's fields. Empty
     * string fields and non-positive cdnid or vod_type are left out rather than sent as blanks or
     * zeros. report_type carries the stage number, while cmd is the fixed value 13 for every
     * stage.
     */
    private void appendVvParams(ParamsBuilder params, int reportType, boolean adReported) {
        super.fillCommonParams(params);

        params.put("upc", 1);

        if (!TextUtils.isEmpty(TVKCommParams.upcDesc)) {
            params.put("upc_desc", TVKCommParams.upcDesc);
        }

        params.put("source_type", "-1");

        if (!TextUtils.isEmpty(BaseInfo.getBizType())) {
            params.put("biz_type", BaseInfo.getBizType());
        }

        if (!TextUtils.isEmpty(this.stats.requestId)) {
            params.put("requestid", this.stats.requestId);
        }

        if (!TextUtils.isEmpty(this.stats.playSerialNumber)) {
            params.put("play_serial_number", this.stats.playSerialNumber);
        }

        params.put("drm_video", String.valueOf(this.stats.drmVideo));
        params.put("pay_type", String.valueOf(this.stats.payType));
        // Captured on the caller's thread when the stage fires, before the background task adds
        // device fields and sends.
        params.put("realEventTime", String.valueOf(System.currentTimeMillis()));
        params.put("vodf", String.valueOf(this.stats.vodFlag));
        params.put("audioType", String.valueOf(this.stats.audioType));
        params.put("audioPreviewTime", String.valueOf(this.stats.audioPreviewTime));
        params.put("vr_video", String.valueOf(this.stats.vrVideo));
        params.put("video_type", Integer.toString(this.stats.videoType));
        params.put("play_source", Integer.toString(this.stats.playSource));
        Logger.info("TVKBossCmdVvReport[TVKBossCmdVvReport.java]", "reportvv,播放类型(1：在线,2:离线)=" + this.stats.playSource);

        if (!TextUtils.isEmpty(this.stats.vid)) {
            params.put("vid", this.stats.vid);
        }

        if (this.stats.cdnId > 0) {
            params.put("cdnid", String.valueOf(this.stats.cdnId));
        }

        if (this.stats.vodType > 0) {
            params.put("vod_type", String.valueOf(this.stats.vodType));
        }

        if (!TextUtils.isEmpty(this.stats.album)) {
            params.put("ablum", this.stats.album);
        }

        params.put("report_type", String.valueOf(reportType));
        // Holds the errCode that reportStage stored just before this call: the parsed
        // getvinfoorigcode for stage 8, the parsed adcode for stage 7, and 0 for the other stages.
        params.put("getvinfo_errcode", String.valueOf(this.stats.getVinfoErrCode));
        // Is 1 only for an even stage whose preceding odd stage was sent earlier; for example,
        // stage 6 after stage 5 gives 1, and stage 6 without it gives 0.
        params.put("ad_report_status", String.valueOf(adReported ? 1 : 0));
        params.put("play_status", String.valueOf(this.stats.playStatus));
        params.put("is_vip", String.valueOf(this.stats.isVip));
        params.put("player_type", String.valueOf(this.stats.playerType));
        // Shows how many times message 15 has arrived, starting at 0 if a stage fires before any
        // message 15.
        params.put("serial_number", String.valueOf(this.serialNumber));
        params.put("use_dlna", String.valueOf(0));
        params.put("hot_play_flag", Integer.toString(this.stats.hotPlayFlag));
        params.put("cmd", Integer.toString(13));
        params.put("dev_manufacturer", Build.MANUFACTURER);
        // These four are put without an emptiness check; effecttype is an empty string until
        // applyVideoInfo sets it.
        params.put("drm", this.stats.drm);
        params.put("enc", this.stats.enc);
        params.put("effecttype", this.stats.effectType);
        params.put("bizid", this.stats.bizId);
    }

    /**
     * Exceptions from BossReporter are logged and not rethrown, so the log line below runs even
     * when sending fails.
     */
    private void sendReport(Context context, String cmd, Properties props) {
        try {
            BossReporter.report(context, cmd, props);
        } catch (Exception e){
            Logger.printException("TVKBossCmdVvReport[TVKBossCmdVvReport.java]", e);
        }
        Logger.info("TVKBossCmdVvReport[TVKBossCmdVvReport.java]", "PlayerQuality new, Cmd:boss_cmd_vv, Msg Content =>{" + props.toString() + "}");
    }

    /**
     * Runs on MessageUtils.executor and adds network and device fields there before sending. Each
     * call receives a builder that reportStage created just for it.
     */
    private void sendWithDeviceInfo(final Context context, final ParamsBuilder params, final String cmd) {
        MessageUtils.executor.execute(new Runnable() {
            @Override
            public void run() {
                params.put("net_type", CpuUtils.getNetType(TVKCommParams.getApplicationContext()));
                params.put("network_type", CpuUtils.getNetworkType(TVKCommParams.getApplicationContext()));
                params.put("os_ver", Build.VERSION.RELEASE);
                params.put("dev_model", Build.MODEL);
                params.put("ssid", CpuUtils.getSsid(TVKCommParams.getApplicationContext()));
                params.put("bssid", CpuUtils.getBssid(TVKCommParams.getApplicationContext()));

                // guid and devid both receive the device id, and neither is added when it is null.
                if (CpuUtils.getDeviceId(TVKCommParams.getApplicationContext()) != null) {
                    params.put("guid", CpuUtils.getDeviceId(TVKCommParams.getApplicationContext()));
                    params.put("devid", CpuUtils.getDeviceId(TVKCommParams.getApplicationContext()));
                }

                if (!TextUtils.isEmpty(CpuUtils.getImei(TVKCommParams.getApplicationContext()))) {
                    params.put("imei", CpuUtils.getImei(TVKCommParams.getApplicationContext()));
                }

                if (!TextUtils.isEmpty(CpuUtils.getImsi(TVKCommParams.getApplicationContext()))) {
                    params.put("imsi", CpuUtils.getImsi(TVKCommParams.getApplicationContext()));
                }

                if (!TextUtils.isEmpty(CpuUtils.getMac(TVKCommParams.getApplicationContext()))) {
                    params.put("mac", CpuUtils.getMac(TVKCommParams.getApplicationContext()));
                }

                if (!TextUtils.isEmpty(String.valueOf(CpuUtils.getMcc(TVKCommParams.getApplicationContext())))) {
                    params.put("mcc", String.valueOf(CpuUtils.getMcc(TVKCommParams.getApplicationContext())));
                }

                if (!TextUtils.isEmpty(String.valueOf(CpuUtils.getMnc(TVKCommParams.getApplicationContext())))) {
                    params.put("mnc", String.valueOf(CpuUtils.getMnc(TVKCommParams.getApplicationContext())));
                }

                // Built as width*height, for example 1080*1920.
                String resolution = CpuUtils.getScreenWidth(TVKCommParams.getApplicationContext()) + "*" + CpuUtils.getScreenHeight(TVKCommParams.getApplicationContext());
                params.put("rslt", resolution);
                boolean netOk = CpuUtils.isNetworkAvailable(TVKCommParams.getApplicationContext());
                // 1 means the network is available and 2 means it is not.
                params.put("net_ok", String.valueOf(netOk ? 1 : 2));

                if (!TextUtils.isEmpty(String.valueOf(CpuUtils.getMarketId(TVKCommParams.getApplicationContext())))) {
                    params.put("market_id", String.valueOf(CpuUtils.getMarketId(TVKCommParams.getApplicationContext())));
                }

                // app_ver holds the player version and th3_app the host app version;
                // CommonReportParams uses app_ver for the host app version instead.
                params.put("app_ver", BaseInfo.getPlayerVersion());
                params.put("th3_app", CpuUtils.getAppVersion(TVKCommParams.getApplicationContext()));
                BossCmdVvReport.this.sendReport(context, cmd, params.toProperties());
            }
        });
    }

    // Each stage is reported at most once; even stages also pass whether the preceding stage was reported.
    private void reportStage(int stage, int errCode) {
        // Stays false for odd stages and for any stage outside 5 to 14.
        boolean adReported = false;
        switch (stage) {
            case 5:
                if (!this.stage5Sent) {
                    this.stage5Sent = true;
                } else {
                    return;
                }
                break;

            case 6:
                adReported = this.stage5Sent;
                if (!this.stage6Sent) {
                    this.stage6Sent = true;
                } else {
                    return;
                }
                break;

            case 7:
                if (!this.stage7Sent) {
                    this.stage7Sent = true;
                } else {
                    return;
                }
                break;

            case 8:
                adReported = this.stage7Sent;
                if (!this.stage8Sent) {
                    this.stage8Sent = true;
                } else {
                    return;
                }
                break;

            case 9:
                if (!this.stage9Sent) {
                    this.stage9Sent = true;
                } else {
                    return;
                }
                break;

            case 10:
                adReported = this.stage9Sent;
                if (!this.stage10Sent) {
                    this.stage10Sent = true;
                } else {
                    return;
                }
                break;

            case 11:
                if (!this.stage11Sent) {
                    this.stage11Sent = true;
                } else {
                    return;
                }
                break;

            case 12:
                adReported = this.stage11Sent;
                if (!this.stage12Sent) {
                    this.stage12Sent = true;
                } else {
                    return;
                }
                break;

            case 13:
                if (!this.stage13Sent) {
                    this.stage13Sent = true;
                } else {
                    return;
                }
                break;

            case 14:
                adReported = this.stage13Sent;
                if (!this.stage14Sent) {
                    this.stage14Sent = true;
                } else {
                    return;
                }
                break;

            // Stages outside 5 to 14 have no flag, so they would be sent on every call; onReport
            // passes only 5 to 14.
            default:
                break;
        }
        // Stored in the shared state before building, so every stage overwrites the code left by
        // the previous one.
        this.stats.getVinfoErrCode = errCode;
        // A new builder per stage, because an earlier one may still be in use on the executor
        // thread.
        ParamsBuilder params = new ParamsBuilder();
        this.appendVvParams(params, stage, adReported);
        this.sendWithDeviceInfo(this.context2, params, "boss_cmd_vv");
    }

    /**
     * Handles message 11; data of any other type is ignored and isVip keeps its previous value.
     */
    private void applyUserInfo(Object data) {
        if (data instanceof TVKUserInfo) {
            TVKUserInfo user_info = (TVKUserInfo) data;
            this.stats.isVip = user_info.isVip() ? 1 : 0;
        }
    }

    /**
     * Handles message 12 and maps play type to playSource as 1 to 3, 2 to 1, 3 to 2, 4 to 4 and 8
     * to 7. Any other type becomes 6 when sourceUrl is local and 4 otherwise; for example, type 5
     * with a local sourceUrl gives 6.
     */
    private void applyPlayerVideoInfo(Object data) {
        if (data instanceof TVKPlayerVideoInfo) {
            TVKPlayerVideoInfo player_video_info = (TVKPlayerVideoInfo) data;
            if (1 == player_video_info.getPlayType()) {
                this.stats.playSource = 3;
            } else if (2 == player_video_info.getPlayType()) {
                this.stats.playSource = 1;
            } else if (3 == player_video_info.getPlayType()) {
                this.stats.playSource = 2;
            } else if (4 == player_video_info.getPlayType()) {
                this.stats.playSource = 4;
            } else if (8 == player_video_info.getPlayType()) {
                this.stats.playSource = 7;
            } else if (UrlUtils.isLocalUrl(this.sourceUrl)) {
                this.stats.playSource = 6;
            } else {
                this.stats.playSource = 4;
            }

            this.stats.vid = player_video_info.getVid();
            // album is set only when cid is non-empty and differs from vid; otherwise the earlier
            // value stays.
            if (!TextUtils.isEmpty(player_video_info.getCid()) && !player_video_info.getCid().equals(player_video_info.getVid())) {
                this.stats.album = player_video_info.getCid();
            }

            // The comparison ignores case and gives 1 for hot_video and 2 for mini_video; any
            // other value keeps the previous flag, which is 0 after a reset.
            if ("hot_video".equalsIgnoreCase(player_video_info.getConfigMapValue("play_window", ""))) {
                this.stats.hotPlayFlag = 1;
            } else if ("mini_video".equalsIgnoreCase(player_video_info.getConfigMapValue("play_window", ""))) {
                this.stats.hotPlayFlag = 2;
            }

            // This only ever sets 1; nothing here sets it back to 0 within a playback.
            if ("1".equals(player_video_info.getConfigMapValue("vr_video", ""))) {
                this.stats.vrVideo = 1;
            }
            this.stats.bizId = player_video_info.getBizId();
        }
    }

    /**
     * Handles message 0 and fills audio, id, CDN, DRM, pay, definition, stream and effect fields
     * from a TVKVideoInfo; other data is ignored.
     */
    private void applyVideoInfo(Object data) {
        int payType = 2;
        int videoType = 0;
        int payCh;
        if (data instanceof TVKVideoInfo) {
            TVKVideoInfo video_info = (TVKVideoInfo) data;
            TVKNetVideoInfo.AudioTrackInfo audio_track_info = video_info.getCurAudioTrack();
            if (audio_track_info != null) {
                this.stats.audioPreviewTime = audio_track_info.getAudioPrePlayTime();
                this.stats.audioType = audio_track_info.getAudioType();
            }

            this.stats.vid = video_info.getVid();
            this.stats.vodType = video_info.getVodType();
            this.stats.cdnId = video_info.getCdnId();
            // drmVideo is 1 only when getDrm returns 2, while the raw getDrm value is kept
            // separately in drm below.
            if (video_info.getDrm() == 2) {
                this.stats.drmVideo = 1;
            } else {
                this.stats.drmVideo = 0;
            }

            // With playback info, status 8 gives payType 1 for limit 1 and 9 for any limit other
            // than 0 or 1, and keeps the starting 2 for limit 0; any other status gives 0. Without
            // playback info, st 8 gives 1, st 2 gives 2 when payCh is positive and 0 when payCh is
            // 0, and everything else gives 9. For example, no playback info with st 2 and payCh 3
            // gives 2.
            if (video_info.getPlaybackInfo() != null) {
                if (video_info.getStatus() == 8) {
                    if (video_info.getLimit() == 1) {
                        payType = 1;
                    } else if (video_info.getLimit() != 0) {
                        payType = 9;
                    }
                } else {
                    payType = 0;
                }
            } else {
                payCh = video_info.getPayCh();
                int st = video_info.getSt();
                if (8 == st) {
                    payType = 1;
                } else if (payCh > 0 && 2 == st) {
                    payType = 2;
                } else if (payCh == 0 && 2 == st) {
                    payType = 0;
                } else {
                    payType = 9;
                }
            }

            this.stats.payType = payType;
            TVKNetVideoInfo.DefnInfo definfo = video_info.getCurDefinition();
            if (definfo != null) {
                this.stats.vodFlag = definfo.getDefnId();
            }

            // payCh is reused here to hold the stream type: 3, 4 and 5 map to video types 3, 5 and
            // 6, and any other value gives 0.
            payCh = video_info.getStreamType();
            switch (payCh) {
                case 3:
                    videoType = 3;
                    break;
                case 4:
                    videoType = 5;
                    break;
                case 5:
                    videoType = 6;
                    break;
            }

            this.stats.videoType = videoType;
            this.stats.drm = video_info.getDrm();
            this.stats.enc = video_info.getEnc();

            // effectType becomes 4 only for an hdr10 definition whose codec is not 3 and whose
            // enhance flag is 1, and 0 otherwise. If the check throws, for instance when getDefn
            // returns null, the error is logged and effectType keeps its previous value.
            try {
                if (video_info != null && video_info.getCurDefinition() != null && video_info.getCurDefinition().getDefn().equals("hdr10") && video_info.getCurDefinition().getVideoCodec() != 3 && video_info.getCurDefinition().getHdr10EnHance() == 1) {
                    this.stats.effectType = String.valueOf(4);
                } else {
                    this.stats.effectType = String.valueOf(0);
                }
            } catch (Exception e) {
                Logger.error("TVKBossCmdVvReport[TVKBossCmdVvReport.java]", "bosscmd ,get effect tyep failed!");
            }
        }
    }

    /**
     * Handles message 1 and sets payType to 1 when needpay is 1 and ispay is 0, to 2 when both are
     * 1, and to 0 otherwise; the initial 1 is always overwritten.
     */
    private void applyLiveVideoInfo(Object data) {
        int payState = 1;
        if (data instanceof TVKLiveVideoInfo) {
            TVKLiveVideoInfo live_video_info = (TVKLiveVideoInfo) data;
            this.stats.cdnId = live_video_info.getCdnId();
            int ispay = live_video_info.getIsPay();
            int needpay = live_video_info.getNeedPay();
            if (ispay == 0 && 1 == needpay) {
                payState = 1;
            } else if (1 == ispay && 1 == needpay) {
                payState = 2;
            } else {
                payState = 0;
            }

            this.stats.payType = payState;
            TVKNetVideoInfo.DefnInfo definfo = live_video_info.getCurDefinition();
            if (definfo != null) {
                this.stats.vodFlag = definfo.getDefnId();
            }
        }
    }

    /**
     * Clears per-playback state and all ten stage flags so the next playback can send each stage
     * again; serialNumber is kept.
     */
    protected void resetState() {
        super.resetState();
        this.stats = new BossCmdVvReport.VvState();
        this.sourceUrl = "";
        this.stage5Sent = false;
        this.stage6Sent = false;
        this.stage7Sent = false;
        this.stage8Sent = false;
        this.stage9Sent = false;
        this.stage10Sent = false;
        this.stage11Sent = false;
        this.stage12Sent = false;
        this.stage13Sent = false;
        this.stage14Sent = false;
    }

    /**
     * Messages other than 107, 108 and 113 go to the base class first and then update state or
     * fire a stage. The cases that read a Map cast data to Map, so those messages need Map
     * payloads.
     */
    @Override
    public void onReport(int msgid, int play_type, int status, String state, Object data) {
        if (msgid != 107 && msgid != 108 && msgid != 113) {
            super.onReport(msgid, play_type, status, state, data);
            switch (msgid) {
                case 0:
                    this.applyVideoInfo(data);
                    break;
                case 1:
                    this.applyLiveVideoInfo(data);
                    break;
                case 5:
                    this.sourceUrl = ParseUtils.optString((Map) data, "sourceurl", "");
                    break;
                case 11:
                    this.applyUserInfo(data);
                    break;
                case 12:
                    this.applyPlayerVideoInfo(data);
                    break;
                case 15:
                    // Marks a new playback, raising the counter and drawing a new random play
                    // serial number that appears in every later stage.
                    ++this.serialNumber;
                    this.stats.playSerialNumber = UUID.randomUUID().toString();
                    break;
                case 101:
                    // A missing key yields -1, which, like any value other than 0, gives
                    // playerType 2.
                    int type = ParseUtils.optInt((Map) data, "createplayertype", -1);
                    if (type == 0) {
                        this.stats.playerType = 1;
                    } else {
                        this.stats.playerType = 2;
                    }
                    break;
                case 102:
                    this.reportStage(10, 0);
                    break;
                case 103:
                    // Set before stage 12, so stage 12 and any stage sent after it in this
                    // playback carry play_status 2.
                    this.stats.playStatus = 2;
                    this.reportStage(12, 0);
                    break;
                case 201:
                    this.reportStage(6, 0);
                    break;
                case 202:
                    // Defaults to 0 when the key is absent, using the fallback passed to
                    // ParseUtils.parseInt.
                    String code = ParseUtils.optString((Map) data, "getvinfoorigcode", "");
                    int result = ParseUtils.parseInt(code, 0);
                    this.reportStage(8, result);
                    break;
                case 301:
                    // Keeps the existing requestId when the key is absent, and is stored before
                    // stage 5 so that stage and later ones carry it.
                    this.stats.requestId = ParseUtils.optString((Map) data, "requetid", this.stats.requestId);
                    this.reportStage(5, 0);
                    break;
                case 302:
                    String ad = ParseUtils.optString((Map) data, "adcode", "");
                    int adResult = ParseUtils.parseInt(ad, 0);
                    this.reportStage(7, adResult);
                    break;
                case 501:
                    this.reportStage(9, 0);
                    break;
                case 502:
                    this.reportStage(11, 0);
                    break;
                case 6400:
                    // Overrides any vid set by messages 0 or 12, using an empty string when the
                    // key is absent, before stage 13 is sent; message 6401 does the same for stage
                    // 14.
                    this.stats.vid = ParseUtils.optString((Map) data, "vid", "");
                    this.reportStage(13, 0);
                    break;
                case 6401:
                    this.stats.vid = ParseUtils.optString((Map) data, "vid", "");
                    this.reportStage(14, 0);
                    break;
            }
        } else if (msgid != 107 || !ParseUtils.optString((Map) data, "switchDefn", "false").equalsIgnoreCase("true")) {
            // A definition switch keeps the current state
            this.resetState();
        }

    }

    /**
     * Releases nothing and leaves the current state as it is.
     */
    @Override
    public void release() {
    }

    /**
     * Holds one playback's report values; resetState replaces the whole object instead of clearing
     * fields.
     */
    private static class VvState {
        private String cgiUrl;
        private String cgiParam;
        private String cgiSession;
        private String requestId;
        private String playSerialNumber;
        private  String vid;
        private String album;
        private int getVinfoErrCode;
        private int playStatus;
        private int vodType;
        private int cdnId;
        private int drmVideo;
        private int payType;
        private int vodFlag;
        private int audioType;
        private int playSource;
        private int vrVideo;
        private int hotPlayFlag;
        private int isVip;
        private int playerType;
        private int reserved;
        private int videoType;
        private long audioPreviewTime;
        private int drm;
        private int enc;
        private String effectType;
        private int bizId;

        private VvState() {
            this.cgiUrl = "";
            this.cgiParam = "";
            this.cgiSession = "";
            this.requestId = "";
            this.playSerialNumber = "";
            this.vid = "";
            this.album = "";
            this.getVinfoErrCode = 0;
            this.playStatus = 0;
            this.vodType = 0;
            this.cdnId = 0;
            this.drmVideo = 0;
            this.payType = 0;
            this.vodFlag = 0;
            this.audioType = 0;
            this.playSource = 0;
            this.vrVideo = 0;
            this.hotPlayFlag = 0;
            this.isVip = 0;
            // -1 until message 101 arrives, so stages sent before it report player_type -1.
            this.playerType = -1;
            this.reserved = 0;
            this.videoType = 0;
            // -1 until a video info with a current audio track arrives, and that value is reported
            // as audioPreviewTime.
            this.audioPreviewTime = -1;
            this.drm = 0;
            this.enc = 0;
            this.effectType = "";
            this.bizId = 0;
        }
    }
}
