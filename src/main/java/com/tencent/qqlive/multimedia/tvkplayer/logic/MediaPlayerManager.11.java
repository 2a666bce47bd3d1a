package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.multimedia.tvkcommon.config.PlayConfig;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig.AdConfig;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig.PlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamBuilder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.PlayStatsReporter;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo.DefnInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.ErrorDetail;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdItem;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdManager2;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PreAdManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@SuppressLint("HandlerLeak")
public class MediaPlayerManager implements ITVKMediaPlayer {

    private static final int STATE_INIT = 100001;

    private static final int STATE_GETING_INFO = 100002;

    private static final int STATE_GET_INFO_SUCCESS = 100003;

    private static final int STATE_PLAYING = 100006;


    private static final int AD_STATE_INIT = 200001;

    private static final int AD_STATE_LOADING = 200002;

    private static final int AD_STATE_OVER = 200006;


    private static final int DOWNLOAD_TYPE_DEFAULT = 0;

    private static final int DOWNLOAD_TYPE_SELF_ADAPT = 1;

    private String logTag = "MediaPlayerMgr[TVKMediaPlayerManager.java]";

    private Context context;

    private PlayerListener playerListener;

    private int preAdState = AD_STATE_INIT;

    private boolean adDownloadDone = false;

    private long cgiStartTime;

    private PreAdManager adManager;

    private AdManager2 adManager2;

    private List<AdItem> adItems2 = null;

    private long startTime = 0L;

    private HashMap<String, TVKVideoInfo> videoInfoMap;

    private int mgrState = STATE_INIT;

    private volatile int playerState = 100001;

    private ITVKPlayerBase.PlayerState playerState2 = ITVKPlayerBase.PlayerState.IDLE;

    private TVKVideoInfo videoInfo;

    private TVKNetVideoInfo netVideoInfo = null;

    private TVKPlayerVideoInfo playerVideoInfo = null;

    private TVKPlayerVideoInfo currentVideoInfo = null;

    private int switchDefPlayId = -1;

    private int playId = -1;

    private ITVKPlayManager playManager = null;

    private boolean isPreparedDownload = false;

    private PlayStatsReporter reporter = new PlayStatsReporter();

    private long startPosition = 0L;

    private int formatType = 0;

    private int bufferTimes = -1;

    private boolean autoPlayFlag = false;

    private boolean isAdWaiting = false;

    private String audioTrack = null;

    private long lastVideoTime = 0L;

    private int interActivePlayId = -1;

    private int downloadType = DOWNLOAD_TYPE_DEFAULT;

    private int lastErrorCode;

    private int hevcLevel;

    private PlayerHandler handler;

    private FormatHelper formatHelper;

    /**
     * Handles a video-info result for one of three request ids: the main play id, a
     * definition-switch id or an interactive (next-url) id. A result for any other id is stale and
     * is dropped. It runs synchronized on this manager, the same lock the delayed ad-timeout task
     * takes, so state changes never interleave.
     */
    private synchronized void handlePlayInfoData(int returnId, TVKVideoInfo data) {
        // A reply from an earlier request whose id has since been replaced ends here, before it
        // can overwrite netVideoInfo or videoInfo.
        if ((returnId != playId)
                && (returnId != switchDefPlayId) && (returnId != interActivePlayId)) {
            Logger.error(logTag, "handleOnPlayInfoData, id not equal error, returnID: " + returnId);
            return;
        }
        if (data != null && this.playerVideoInfo != null) {
            // When a previous vid is set in the config map, the server's vid replaces the
            // requested one, so later steps see the vid that is actually played.
            String previd = this.playerVideoInfo.getConfigMapValue("vinfo_key_previd", "");
            if (!TextUtils.isEmpty(previd)) {
                this.playerVideoInfo.setVid(data.getVid());
            }
        }
        if (data != null && this.playerVideoInfo != null) {
            this.playerVideoInfo.setSessionId(data.getSessionId());
        }
        if (data != null) {
            Logger.info(logTag, "Audio trackName:" + audioTrack);
            if (reporter != null) {
                reporter.setTestId(data.getTestId());
            }

            // The returned audio track is kept only when the caller asked for one by name.
            // Otherwise it is cleared, so a track chosen by the server is not applied.
            if (TextUtils.isEmpty(audioTrack) || data.getCurAudioTrack() == null) {
                data.setCurAudioTrack(null);
            }

        }

        // These per-result steps run before the branch on request id, so a switch or interactive
        // result also gets its DRM, logo, start and end positions and subtitles updated. Each step
        // receives data even when it is null.
        handleDrm(returnId, data);

        updateLogo(data);

        applyStartEndPos(data);

        updateSubtitle(data);

        if (PlayerConfig.enable_dolby_preview.getValue()) {
            setPrePlayRange(data);
        }
        if (data != null && playerListener != null) {
            playerListener.onInfo(this, 52, data.getMixtureCgiResult());
            playerListener.onInfo(this, 51, String.valueOf(data.getMixtureCgiStatusCode()));
        }
        // A definition-switch result takes a different path: it never touches mgrState, ads or the
        // listener's onNetVideoInfo below. A null result on the switch id falls through to the
        // else branch instead.
        if (switchDefPlayId == returnId && data != null) {
            handleSwitchDefInfo(returnId, data);
            if (PlayerConfig.is_use_new_def_switch.getValue()
                    && !PlayerConfig.reset_decoder_on_def_switch.getValue()) {
                // Under the new switch mode with no decoder reset, HEVC streams get a buffer count
                // of 2 and others get 1.
                bufferTimes = data.isHevc() ? 2 : 1;
            }
            return;
        } else if (interActivePlayId == returnId && data != null) {
            // An interactive result only prepares the next url and returns.
            prepareNextUrl(data);
            return;
        } else {
            // Only the main path updates the HDR effect; the switch and interactive paths returned
            // above.
            updateHdrEffect(data, 10001);

            if (PlayerConfig.is_use_new_def_switch.getValue()
                    && !PlayerConfig.reset_decoder_on_def_switch.getValue()) {
                if (data != null) {
                    bufferTimes = data.isHevc() ? 2 : 1;
                }
            }
        }

        // carousel (play type 8) while already playing: only refresh the video info
        if (mgrState == STATE_PLAYING
                && currentVideoInfo != null
                && 8 == currentVideoInfo.getPlayType()) {
            Logger.info(logTag, "handleOnPlayInfoData, lunbo");
            // In carousel mode a missing result is fatal. The download-proxy play is stopped
            // before the error is reported, so the proxy does not keep a dead session.
            if (data == null) {
                Logger.error(logTag, "handleOnPlayInfoData data is null, return error");
                if (playId > 0 && playManager != null) {
                    Logger.info(logTag, "mIDownloadProxy.stopPlay(mPlayID=" + playId);
                    playManager.stopPlay(playId);
                }
                notifyError(200, 111007,
                        0, 0, "", null);
                return;
            }
            try {
                netVideoInfo = data;
                try {
                    // Removes every definition that compares higher than the forced definition.
                    // The iterator is used so the list can be changed while it is walked. The
                    // listener hears event 45 only when something was removed. This filter is
                    // repeated below for the non-carousel path.
                    if (!TextUtils.isEmpty(PlayerConfig.force_definition.getValue())) {
                        ArrayList<DefnInfo> defList = netVideoInfo.getDefinitionList();
                        boolean isModify = false;
                        if (defList != null && !defList.isEmpty()) {
                            Iterator<DefnInfo> iterator = defList.iterator();
                            while (iterator.hasNext()) {
                                DefnInfo info = iterator.next();
                                int temp = ParseUtils.compareDefinition(info.getDefn(),
                                        PlayerConfig.force_definition.getValue());
                                if (temp > 0) {
                                    iterator.remove();
                                    isModify = true;
                                }
                            }
                            if (isModify) {
                                playerListener.onInfo(this,
                                        45,
                                        PlayerConfig.force_definition.getValue());
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.warn(logTag, "handleOnPlayInfoData, " + e.toString());
                }
                if (currentVideoInfo != null
                        && currentVideoInfo.getVid() != null) {
                    // Caches the result under the current vid, so a later lookup for the same vid
                    // can reuse it.
                    videoInfoMap.put(currentVideoInfo.getVid(), data);
                }

                if (playerListener != null) {
                    playerListener.onOriginalLogoPosition(this, data.getLogoX(), data.getLogoY(), data
                            .getLogoWidth(), data.getLogoHeight(), data.getLogoShow());

                    StringBuffer definationlist = new StringBuffer();
                    if (netVideoInfo != null && netVideoInfo.getDefinitionList() != null) {
                        for (DefnInfo defnInfo : netVideoInfo.getDefinitionList()) {
                            definationlist.append(defnInfo.getDefn() + " ");
                            definationlist.append(defnInfo.getFileSize());
                            definationlist.append(",");
                        }
                        Logger.info(logTag,
                                "handleOnPlayInfoData, curDef: "
                                        + netVideoInfo.getCurDefinition().getDefn() + " list: "
                                        + definationlist.toString());
                    }

                    playerListener.onNetVideoInfo(this, netVideoInfo);

                }
            } catch (Exception e) {
                Logger.warn(logTag, "handleOnPlayInfoData, getNetVInfo throw exception:"
                        + e.toString());
            }

            return;
        }
        // From here on is the non-carousel path. The same forced-definition filter runs here
        // before videoInfo is stored.
        if (data != null) {
            netVideoInfo = data;
            try {
                if (netVideoInfo != null && !TextUtils.isEmpty(PlayerConfig.force_definition.getValue())) {
                    ArrayList<DefnInfo> defList = netVideoInfo.getDefinitionList();
                    boolean isModify = false;
                    if (defList != null && !defList.isEmpty()) {
                        Iterator<DefnInfo> iterator = defList.iterator();
                        while (iterator.hasNext()) {
                            DefnInfo info = iterator.next();
                            int temp = ParseUtils.compareDefinition(info.getDefn(),
                                    PlayerConfig.force_definition.getValue());
                            if (temp > 0) {
                                iterator.remove();
                                isModify = true;
                            }
                        }
                        if (isModify) {
                            playerListener.onInfo(this,
                                    45,
                                    PlayerConfig.force_definition.getValue());
                        }
                    }
                }
            } catch (Exception e) {
                Logger.warn(logTag, "handleOnPlayInfoData, " + e.toString());
            }
        }
        // The result, null or not, is stored before the state check, so the delayed ad-timeout
        // task later reads this value.
        this.videoInfo = data;
        // A result counts only while a request is outstanding. In any other state it is logged and
        // ignored, and the state is not changed.
        if (mgrState == STATE_GETING_INFO) {
            Logger.info(logTag,
                    "handleOnPlayInfoData, adState: " + preAdState
                            + " playId: " + returnId
                            + ", data is: " + (data == null));

            // The state moves forward before the null check, so a failed request also leaves
            // STATE_GETING_INFO. Because of this, a late duplicate reply cannot be processed
            // twice.
            mgrState = STATE_GET_INFO_SUCCESS;
            if (data == null) {
                formatType = 6;
                handleGetVInfoError(returnId, 10005, "");
                return;
            }
            else {
                if (playerListener != null) {
                    playerListener.onInfo(MediaPlayerManager.this,
                            26,
                            videoInfo.getDuration());
                }
                // The format the server prefers becomes formatType. A null result sets it to 6
                // before the error is reported.
                int selectfmt = TVKPlayerStrategy.getServerPreferredFormat(data);
                Logger.info(logTag, String.format("handleOnPlayInfoData(playId=%d) format=(Svr=%s)",
                        playId, formatHelper.toLogString(2, selectfmt)));
                formatType = selectfmt;
                dispatchEvent(0, 0, 0, "", data);

                int currentDefinition = 0;
                if (netVideoInfo != null && netVideoInfo.getCurDefinition() != null) {
                    currentDefinition = netVideoInfo.getCurDefinition().getDefnId();
                }
                Logger.info(logTag, "handleOnPlayInfoData(), start prepared download, mIsPreparedDownload: " + isPreparedDownload);

                try {
                    StringBuffer definationlist = new StringBuffer();
                    if (netVideoInfo != null && netVideoInfo.getDefinitionList() != null) {
                        for (DefnInfo defnInfo : netVideoInfo.getDefinitionList()) {
                            definationlist.append(defnInfo.getDefn());
                            definationlist.append(" ");
                            definationlist.append(defnInfo.getFileSize());
                            definationlist.append(" ");
                        }
                        Logger.info(logTag,
                                "handleOnPlayInfoData 1, curDef: "
                                        + netVideoInfo.getCurDefinition().getDefn() + " list: "
                                        + definationlist.toString()
                                        + ", previewtime: "
                                        + netVideoInfo.getPrePlayTime()
                                        + ", duration: "
                                        + netVideoInfo.getDuration()
                                        + ", st: "
                                        + netVideoInfo.getSt()
                                        + ", bucketId :"
                                        + netVideoInfo.getTestId());

                    }
                    if (netVideoInfo != null) {
                        if (netVideoInfo.isHevc()) {
                            reporter.setPlayType(2);
                        } else {
                            reporter.setPlayType(1);
                        }

                    }
                    if (playerListener != null) {
                        playerListener.onOriginalLogoPosition(this, data.getLogoX(), data.getLogoY(), data
                                .getLogoWidth(), data.getLogoHeight(), data.getLogoShow());
                        playerListener.onNetVideoInfo(this, netVideoInfo);
                    }
                } catch (Exception e) {
                    Logger.printException(logTag, e);
                }

                // Derives the pay type for the report. It starts at 1, and 1 is also the fallback
                // if reading the fields throws.
                int paytype = 1;
                try {
                    // With pay info present: status 8 maps limit 1 to 1, limit 0 to 2 and any
                    // other limit to 9; any other status gives 0. Without pay info: st 8 gives 1;
                    // a positive paych gives 2 when st is 2, else 9; a paych of 0 gives 0 when st
                    // is 2, else 9; a negative paych gives 9. For example, paych 3 with st 2 gives
                    // 2.
                    if (null != netVideoInfo) {
                        if (data.getPayInfo() != null) {
                            if (data.getStatus() == 8) {
                                if (data.getLimit() == 1) {
                                    paytype = 1;
                                } else if (data.getLimit() == 0) {
                                    paytype = 2;
                                } else {
                                    paytype = 9;
                                }
                            } else {
                                paytype = 0;
                            }
                        } else {
                            int paych = netVideoInfo.getPayCh();
                            int st = netVideoInfo.getSt();
                            if (8 == st) {
                                paytype = 1;
                            } else if (paych > 0) {
                                if (2 == st) {

                                    paytype = 2;
                                } else {
                                    paytype = 9;
                                }
                            } else {
                                if (paych == 0) {
                                    if (2 == st) {

                                        paytype = 0;
                                    } else {
                                        paytype = 9;
                                    }
                                } else {
                                    paytype = 9;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.printException(logTag, e);
                    paytype = 1;
                }

                onVideoOrAudioChange(data);

                dispatchEvent(
                        202,
                        0,
                        0,
                        "",
                        new ParamBuilder()
                                .put("getvinfoetime", System.currentTimeMillis())
                                .put("videoformatid", currentDefinition)
                                .put("vid", data.getVid())
                                .put(
                                        "effect_type",
                                        String.valueOf(EffectChecker.hasEffect(data) ? 4 : 0))
                                .put("paytype", paytype)
                                .put("hevclv", hevcLevel)
                                .build());

                // Time since the video-info request started, compared against the ad timeout. For
                // example, with a 5 second ad timeout and a request that took 1200 ms, the video
                // start is delayed by a further 3800 ms.
                long cgiTimeOut = System.currentTimeMillis() - cgiStartTime;
                if (AD_STATE_LOADING == preAdState) {
                    // The ad config is looked up by the playerVideoInfo cid before the null check
                    // on playerVideoInfo on the next lines.
                    AdConfig adConfig = PlayConfig.getAdConfig(playerVideoInfo.getCid());
                    int adTimeOut = adConfig.get_ad_timeout * 1000;
                    // Play type 3 uses the offline ad timeout instead of the normal one. Both
                    // config values are in seconds and are converted to ms here.
                    if (playerVideoInfo != null && playerVideoInfo.getPlayType() == 3) {
                        adTimeOut = adConfig.offline_get_ad_timeout * 1000;
                    }

                    Logger.info(logTag,
                            "handleOnPlayInfoData, ad cgiing, timeout: "
                                    + adTimeOut + ", use time: "
                                    + cgiTimeOut);

                    if (cgiTimeOut < adTimeOut) {
                        Logger.info(
                                logTag,
                                "handleOnPlayInfoData vod cgi reach\uff0cneed wait:"
                                        + (adTimeOut - cgiTimeOut));
                        // give the ad request the rest of its timeout, then start the video anyway
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    Logger.info(logTag, "handleOnPlayInfoData vod time out, ready to play, state:" + mgrState);
                                    synchronized (MediaPlayerManager.this) {
                                        if ((mgrState == STATE_GET_INFO_SUCCESS)
                                                && (AD_STATE_LOADING == preAdState || AD_STATE_OVER == preAdState || AD_STATE_INIT == preAdState)) {
                                            Logger.info(logTag, "handleOnPlayInfoData vod timeout, need play video");

                                            // onVideoPreparing is sent only when auto play is off,
                                            // or when playerState is 100002.
                                            if (playerListener != null && (autoPlayFlag == false || playerState == 100002)) {
                                                playerListener.onVideoPreparing(MediaPlayerManager.this);
                                            }
                                            // An ad that is still loading is stopped and released
                                            // before the video starts, and the ad state is set to
                                            // over, so the ad path cannot start playback as well.
                                            if (AD_STATE_LOADING == preAdState && adManager != null) {
                                                adManager.stop();
                                                adManager.release();
                                                adManager = null;
                                            }
                                            preAdState = AD_STATE_OVER;
                                            isAdWaiting = false;
                                            // The task uses the stored videoInfo, not the captured
                                            // data, so it plays whatever result is current when
                                            // the timer fires.
                                            onGetVideoInfoRet(videoInfo);
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.printException(logTag, e);
                                }

                            }
                        }, adTimeOut - cgiTimeOut);
                    } else {

                        // The timeout has already passed, so the pending ad is dropped and the
                        // video starts at once. Any error while stopping the ad is logged and does
                        // not block playback.
                        if (AD_STATE_LOADING == preAdState && adManager != null) {
                            try {
                                adManager.stop();
                                adManager.release();
                                adManager = null;
                            } catch (Exception e) {
                                Logger.printException(logTag, e);
                            }
                        }
                        preAdState = AD_STATE_OVER;
                        isAdWaiting = false;
                        onGetVideoInfoRet(data);
                    }
                    return;
                } else if (preAdState == AD_STATE_OVER || preAdState == AD_STATE_INIT) {

                    if (playerListener != null && preAdState == AD_STATE_OVER && (autoPlayFlag == false || playerState == 100002)) {
                        playerListener.onVideoPreparing(MediaPlayerManager.this);
                    }

                    isAdWaiting = false;

                    onGetVideoInfoRet(data);
                    return;
                }

                // Any other ad state, for example an ad that is playing: the video is not started
                // here. When the ad download has already finished, the MP4 download is prepared
                // early, and only once, as guarded by isPreparedDownload.
                this.videoInfo = data;

                if (adDownloadDone) {

                    Logger.info(logTag, "handleOnPlayInfoData, start prepared download ,getvinfo cig too late, mIsPreparedDownload: " + isPreparedDownload);

                    if (!isPreparedDownload) {
                        if(playManager != null) {
                            // The flag is set before prepareMP4 is called, so a second result for
                            // the same play cannot prepare the download again.
                            isPreparedDownload = true;

                            playManager.prepareMP4(returnId);

                            if (PlayerConfig.is_allow_preload_video.getValue() && TVKPlayerStrategy.isSelfPlayerAvailable(context)) {

                                playVideoAfterAd(true);
                            }
                        }
                    }
                }
            }
        } else {
            Logger.error(logTag, "handleOnPlayInfoData, state error: "
                    + mgrState + " playId: " + returnId
                    + ", data is null: " + (data == null));
        }
    }


    /**
     * Reports a video-info failure. A failure on the switch id goes to the switch handler, and a
     * failure on any id other than the play id is dropped.
     */
    private void handleGetVInfoError(int returnId, int errCode, Object message) {

        if (returnId == switchDefPlayId) {
            handleSwitchPlayInfoError(returnId, errCode, message);
        } else if (returnId != playId) {
            Logger.error(logTag, "handleOnPlayInfoData, id not equal error, returnID: " + returnId);
            return;
        } else {
            String httpname = "";
            Object detail = message;
            if (message != null && message instanceof ErrorDetail) {
                httpname = ((ErrorDetail) message).httpName;
                detail = ((ErrorDetail) message).detail;
            }
            Logger.error(logTag, "onPlayInfoError " + "(playId:" + returnId
                    + ", errorCode:" + formatHelper.toLogString(5, errCode) + ")");
            int requestType = 0;
            int error = 0;

            // The proxy error is read before stopPlay, because it is parsed by this play id.
            // code[0] is the request type and code[1] is the error.
            if (returnId > 0 && playManager != null) {
                int[] code = parseErrorCode(returnId, httpname);

                if (code != null) {
                    requestType = code[0];
                    error = code[1];
                }
                playManager.stopPlay(returnId);
            }

            int errCodeXml;
            int showCode = error;

            // In every branch, a request type of 0 maps to 200. Only 10007 changes the shown code,
            // to 111010 when there is no request type. For example, request type 0 with error 0 on
            // 10007 gives the report code "200.111010".
            if (10007 == errCode) {
                errCodeXml = requestType == 0 ? 200 : requestType;
                showCode = requestType == 0 ? 111010 : error;
            } else if (10006 == errCode) {

                if (null == message) {
                    errCodeXml = requestType == 0 ? 200 : requestType;
                } else {
                    detail = message;
                    errCodeXml = requestType == 0 ? 200 : requestType;
                }
            } else if (10010 == errCode) {
                errCodeXml = requestType == 0 ? 200 : requestType;
            } else if (30001 == errCode) {
                errCodeXml = requestType == 0 ? 200 : requestType;
            } else {
                errCodeXml = requestType == 0 ? 200 : requestType;
            }

            dispatchEvent(
                    202,
                    0,
                    0,
                    "",
                    new ParamBuilder()
                            .put("getvinfocode", String.valueOf(errCodeXml) + "." + String.valueOf(showCode))
                            .put("getvinfoorigcode", String.valueOf(errCode))
                            .put("getvinfoetime", System.currentTimeMillis())
                            .put("hevclv", hevcLevel)
                            .build());
            // A String detail is passed as the message text. Any other detail object is passed as
            // the extra argument.
            if (detail != null && detail instanceof String) {
                notifyError(errCodeXml,
                        showCode,
                        0,
                        (int)startPosition,
                        (String) detail,
                        "");
            } else {
                notifyError(errCodeXml,
                        showCode,
                        0,
                        (int)startPosition,
                        "",
                        detail);
            }
        }
    }

    /**
     * Reports a failure of the definition-switch request. When self-adaptive download is on and a
     * proxy exists, it falls back to self-adaptive play instead of raising an error. The error
     * passes position 0, not the start position.
     */
    private void handleSwitchPlayInfoError(int returnId, int errCode, Object message) {

        Logger.error(logTag, "onPlayInfoError " + "(playId:" + returnId
                + ", errorCode:" + formatHelper.toLogString(5, errCode) + ")");

        String httpname = "";
        Object detail = message;
        if (message != null && message instanceof ErrorDetail) {
            httpname = ((ErrorDetail) message).httpName;
            detail = ((ErrorDetail) message).detail;
        }
        int reqType = 0;
        int err = 0;

        // The proxy error is parsed before the switch play is stopped, for the same reason as in
        // handleGetVInfoError.
        if (returnId > 0 && playManager != null) {
            int[] code = parseErrorCode(returnId, httpname);
            if (code != null) {
                reqType = code[0];
                err = code[1];
            }

            playManager.stopPlay(returnId);
        }

        int errType;
        int errCodeXml = err;

        if (10006 == errCode) {

            if (null == message) {
                errType = reqType == 0 ? 200 : reqType;
            } else {
                detail = message;
                errType = reqType == 0 ? 200 : reqType;
            }
        } else if (10010 == errCode) {
            errType = reqType == 0 ? 200 : reqType;
        } else if (30001 == errCode) {
            errType = reqType == 0 ? 200 : reqType;
        } else {
            errType = reqType == 0 ? 200 : reqType;
        }

        dispatchEvent(
                202,
                0,
                0,
                "",
                new ParamBuilder()
                        .put("getvinfocode", String.valueOf(errType) + "." + String.valueOf(errCodeXml))
                        .put("getvinfoetime", System.currentTimeMillis())
                        .put("hevclv", hevcLevel)
                        .build());

        if (DOWNLOAD_TYPE_SELF_ADAPT == downloadType && null != playManager) {

            applySelfAdaptive();
        } else {
            if (detail != null && detail instanceof String) {
                notifyError(errType,
                        errCodeXml,
                        0,
                        0,
                        (String) detail,
                        null);
            } else {
                notifyError(errType,
                        errCodeXml,
                        0,
                        0,
                        "",
                        detail);
            }
        }
    }
}
