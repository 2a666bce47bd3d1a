package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.TVKFactoryManager;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamBuilder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.LivePlayer;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.TVKLiveVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.VideoAdController;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.VideoAdItem;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.VideoAdPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 资源/播放控制相关.
 */
@SuppressLint("HandlerLeak")
public class MediaPlayerManager implements ITVKMediaPlayer {

    private String logTag = "MediaPlayerMgr" + "[" + "TVKMediaPlayerManager.java" + "]";

    /**
     * 广告.
     */
    private int preAdState = 200001;
    private int loopAdState = 200001;

    private TVKMediaPlayerListener playerListener;

    private List<VideoAdItem> adItems2 = null;

    private long adDuration = 0L;
    private Context context;

    private PlayerHandler handler;
    /**
     * 播放流程状态
     */
    private int mgrState = 100001;

    /**
     * This field is volatile and holds a manager state recorded before a player switch; it is
     * raised to mgrState during error recovery.
     */
    private volatile int playerState = 100001;
    /**
     * 播放器当前状态
     */
    private ITVKPlayerBase.PlayerState playerState2 = ITVKPlayerBase.PlayerState.IDLE;
    /**
     * 播放器内核
     */
    private ITVKPlayerBase player;

    private TVKNetVideoInfo netVideoInfo = null;

    private VideoAdController adManager;
    private VideoAdPlayer adManager2;

    private DownloadListener downloadListener = null;

    private ArrayList<Integer> definitionQueue;

    private TVKPlayerVideoInfo playerVideoInfo = null;

    private TVKPlayerVideoInfo currentVideoInfo = null;

    private TVKUserInfo userInfo = null;

    private int playId2 = -1;

    private ITVKPlayManager playManager = null;

    private int proxyCheckRetryCount = 0;

    private String definition = "";

    private long startPosition = 0L;

    private long loadStartTime = 0L;

    private long openStartTime = 0L;

    private int playCount = 0;

    private int playerType = 1;

    private boolean isLoopVod = false;

    /**
     * This field is volatile because it is read and written from the error callbacks; while it is
     * true, further player errors are ignored.
     */
    private volatile boolean isEnded = false;

    private VodCallback playerCallback = new VodCallback() {
        @Override
        public void onPlayInfoData(int id, TVKVideoInfo info) {
            Logger.info(logTag, "onPlayInfoDataPlayer (playId:" + id);

            if (null != playerListener) {
                playerListener.onInfo(MediaPlayerManager.this, 34, System.currentTimeMillis());
            }

            // Video info is passed on to the handler rather than processed here, so that the work
            // happens on the handler's thread.
            MessageUtils.sendMessage(handler, 900004, id, 0, info);
        }

        @Override
        public void onPlayInfoError(int id, int code, Object obj) {
            Logger.info(logTag, "onPlayInfoErrorPlayer (playId:" + id);

            if (null != playerListener) {
                playerListener.onInfo(MediaPlayerManager.this, 34, System.currentTimeMillis());
            }

            MessageUtils.sendMessage(handler, 900005, id, code, obj);
        }

        @Override
        public long getCurrentPosition() {
            return MediaPlayerManager.this.getCurrentPosition();
        }

        @Override
        public long getPlayerBufferLength() {
            return (player != null) ? player.getPlayerBufferLenMs() : 0L;
        }

        @Override
        public int getCurrentPlayClipNo() {
            return (player != null) ? player.getPlayingSliceNO() : 0;
        }

        @Override
        public long getAdvRemainTime() {
            // Remaining ad time is reported only while the pre-roll ad is in state 200005;
            // otherwise it is 0.
            if (null != adManager2 && 200005 == preAdState) {
                return adManager2.getRemainTime();
            }

            return 0L;
        }

        @Override
        public void onPlayError(int returnID, int what, String extra) {
            Logger.info(logTag, "onPlayError, playId = " + returnID + ", errorGlobalCode="
                    + what + ", errorCode" + extra + "Current mMgrState: " + mgrState);

            int errorCode = 0;
            if (!TextUtils.isEmpty(extra)) {
                // extra is a semicolon-separated list: the first field becomes the error code (0
                // if it cannot be parsed), and the optional second field replaces what; for
                // example, "1201;50" gives errorCode 1201 and what 50.
                String[] totalfieldArray = extra.split(";");
                if (totalfieldArray.length > 0) {

                    errorCode = ParseUtils.parseInt(totalfieldArray[0], 0);

                    // 处理curerr字段.
                    if (totalfieldArray.length > 1) {
                        what = ParseUtils.parseInt(totalfieldArray[1], what);
                    }
                }
            }

            // Player errors are acted on only in states 100004, 100005 and 100006; in any other
            // manager state the error is logged and dropped.
            if (mgrState != 100004 && mgrState != 100005 && mgrState != 100006) {
                Logger.error(logTag, "onPlayError, MgrState = " + mgrState + ", ignore it");
            } else if (isEnded) {
                Logger.error(logTag, "onPlayError, mIsProcessPlayError = "
                        + isEnded + ", ignore it");
            } else if (proxyCheckRetryCount
                    < TVKMediaPlayerConfig.PlayerConfig.proxy_check_exception_player_retry_times.getValue().intValue()) {

                proxyCheckRetryCount++;

                // Play type 2 retries by switching to the current definition at the current
                // position; this path runs only when the proxy-check exception switch is enabled.
                if (2 == playerVideoInfo.getPlayType()
                        && TVKMediaPlayerConfig.PlayerConfig.is_allow_proxy_check_exception.getValue().booleanValue()) {
                    // An error from an older play id belongs to a superseded request and must not
                    // trigger a retry; the retry counter has already been incremented at this
                    // point.
                    if (returnID != playId2) {
                        Logger.error(logTag, "onPlayError, id not equal error, returnID: " + returnID);
                        return;
                    }

                    Logger.error(logTag,
                            "onPlayError, mProxyCheckExceptionPlayerRetryTimes: " + proxyCheckRetryCount);
                    Logger.error(logTag,
                            "onPlayError, mMgrStateBeforeSwitchPlayer: " + playerState);

                    isEnded = true;
                    // playerState only ever moves up to mgrState here, so a later state recorded
                    // before the switch is not lowered.
                    if (playerState < mgrState) {
                        playerState = mgrState;
                    }
                    if (null != player && player.isPausing()) {
                        playerState2 = ITVKPlayerBase.PlayerState.PAUSED;
                    } else {
                        playerState2 = ITVKPlayerBase.PlayerState.IDLE;
                    }

                    if (definitionQueue != null) {
                        // The current player type is pushed to the front of the queue so the
                        // switch retries with the same player type first.
                        definitionQueue.add(0, playerType);
                    }

                    // 尝试按当前清晰度重新切换继续播放.
                    if (netVideoInfo != null && netVideoInfo.getCurDefinition() != null
                            && !TextUtils.isEmpty(netVideoInfo.getCurDefinition().getDefn())) {
                        // The definition reported by the net info is preferred; the locally stored
                        // definition is used only when the net info has none or an empty one.
                        switchDefinitionAt(netVideoInfo.getCurDefinition()
                                .getDefn(), getCurrentPosition());
                    } else {
                        switchDefinitionAt(definition, getCurrentPosition());
                    }
                } else if (8 == playerVideoInfo.getPlayType()) {

                    // Loop playback (type 8) recovers only from state 100006; in 100004 or 100005
                    // the error is dropped even though a retry was counted.
                    if (mgrState != 100006) {
                        Logger.error(logTag, "onPlayError, state error: " + mgrState);
                        return;
                    }

                    try {
                        // pause failing is logged and tolerated so that the stop and reopen below
                        // still run.
                        player.pause();
                    } catch (Exception e) {
                        Logger.error(logTag, e.toString());
                    }

                    try {
                        Logger.info(logTag, "onPlayError, PLAYER_TYPE_LOOP_VOD");

                        isEnded = true;
                        isLoopVod = true;
                        if (playerState < mgrState) {
                            playerState = mgrState;
                        }

                        // The old player is stopped and released before reopening, so
                        // openPlayerWithPosition builds a fresh player that starts from position
                        // 0.
                        player.stopAsync();
                        player = null;

                        openPlayerWithPosition(playerType, 0L);

                    } catch (Exception e) {
                        Logger.error(logTag, "onPlayError, exception:" + e.toString());
                    }
                } else {
                    Logger.error(logTag,
                            "onPlayError, ignore propcess the play type:" + playerVideoInfo.getPlayType());
                }
            } else if (TVKMediaPlayerConfig.PlayerConfig.is_allow_proxy_check_exception.getValue().booleanValue()) {
                // Past the retry limit, an error from a stale play id is also ignored.
                if (returnID != playId2) {
                    Logger.error(logTag, "onPlayError, id not equal error, returnID: " + returnID);
                    return;
                }

                isEnded = true;

                String definition = null;
                if (playerVideoInfo != null && netVideoInfo != null) {
                    definition =
                            DefinitionSelector.selectDefinition(netVideoInfo.getCurDefinition(),
                                    netVideoInfo.getDefinitionList(), playerVideoInfo.getPlayType());
                }
                // A fallback definition exists, so playback switches to it instead of failing; the
                // retry counter is reset so the new definition gets the full retry budget.
                if (null != definition) {
                    Logger.error(logTag,
                            "onPlayError, mMgrStateBeforeSwitchPlayer: " + playerState);

                    proxyCheckRetryCount = 0;

                    if (playerState < mgrState) {
                        playerState = mgrState;
                    }

                    // Clearing the queue drops any player types queued by earlier retries before
                    // switching to the new definition.
                    definitionQueue = null;

                    switchDefinitionAt(definition, getCurrentPosition());
                } else {
                    // 如果出错,在这里解析出什么错误.
                    int errModel = 0;
                    int code = 0;
                    if (playManager != null) {
                        // A nonzero model from the download module takes priority; otherwise the
                        // error falls back to the code and the curerr value parsed from extra.
                        int[] errcodeArr = parseErrorCode(returnID, "");
                        if (errcodeArr != null) {
                            errModel = errcodeArr[0];
                            code = errcodeArr[1];
                        }
                    }
                    Logger.info(logTag, "MODEL_DOWNLOAD_ERR, detailModel=" + errModel + ", errorCode" + code);
                    if (0 != errModel) {
                        notifyError(errModel, code, 0, (int) getCurrentPosition(), null, null);
                    } else {
                        notifyError(errorCode, what, 0, (int) getCurrentPosition(), null, null);
                    }
                }
            }
        }

        @Override
        public void onCurrentVideoAllDownloadFinish(int returnId) {
            Logger.info(logTag, "onCurrentVideoAllDownloadFinish, playId = " + returnId);

            // While loop ads are downloading, each finished download starts the next ad URL and
            // removes it from the list; only when the list is empty does the state reset and the
            // main video download start.
            if (200005 == loopAdState) {
                Logger.info(logTag,
                        "onCurrentVideoAllDownloadFinish, current ad download finished ");
                if (!(null == adItems2 || adItems2.isEmpty())) {
                    Logger.info(logTag,
                            "onCurrentVideoAllDownloadFinish, continue to download ad");
                    if (TVKFactoryManager.getPlayManager() != null) {
                        // The download is started from the first list entry before that entry is
                        // removed; if no play manager is available, the list is left as it is.
                        playId2 = TVKFactoryManager.getPlayManager().StartPlayByUrl(0,
                                3, 3, "", "", 0,
                                false, TVKCommParams.getStaGuid(), 0, 0, adItems2.get(0).getUrl());
                        adItems2.remove(0);
                    }
                } else {

                    try {
                        Logger.info(logTag,
                                "onCurrentVideoAllDownloadFinish, no ad to download, start download video");

                        loopAdState = 200001;

                        int usecacheflag = ParseUtils.parseInt(
                                currentVideoInfo.getConfigMapValue("usecacheflag", ""), 0);

                        playId2 = playManager.startOnlineOrOfflinePlay(context,
                                3,
                                currentVideoInfo.getCid(), currentVideoInfo.getVid(), definition,
                                currentVideoInfo.isNeedCharge(), false, usecacheflag,
                                downloadListener,
                                playerVideoInfo.getProxyExtraMap(),
                                currentVideoInfo.getExtraRequestParamsMap());

                        setPreloadInfo2Download(playId2);

                    } catch (Throwable e) {
                        Logger.error(logTag,
                                "dealVideoRequest, download start failed, " + e.toString());
                        // A failure to start the main download is reported at the original start
                        // position, since nothing has played yet.
                        notifyError(200, 111001, 0,
                                (int) startPosition, "", null);
                    }

                }

            } else {
                // Outside loop-ad download, a finished download means the current video is fully
                // cached, so the listener is told it can fetch the next video.
                Logger.info(logTag, "onCurrentVideoAllDownloadFinish, fetch next video");
                if (null != playerListener) {
                    playerListener.onInfo(MediaPlayerManager.this, 36, null);
                    playerListener.onInfo(MediaPlayerManager.this, 58, null);
                }
            }

        }

        @Override
        public void onLoopVideoStartPlay(String videoId) {
            Logger.info(logTag, "onLoopVideoStartPlay");
            dispatchEvent(6401, 0, 0, null, new ParamBuilder().put("vid", videoId).build());
            if (null != playerListener) {
                playerListener.onInfo(MediaPlayerManager.this, 38, videoId);
            }
        }

        @Override
        public void onLoopAdvStartPlay(String videoId) {
            Logger.info(logTag, "onLoopAdvStartPlay");
            dispatchEvent(6400, 0, 0, null, new ParamBuilder().put("vid", videoId).build());
            if (null != playerListener) {
                playerListener.onInfo(MediaPlayerManager.this, 37, adDuration);
            }
        }

        @Override
        public Object onPlayCallback(int msgCode, Object arg1,
                                     Object arg2, Object arg3) {
            Logger.info(logTag, "onPlayCallback, message:" + msgCode);

            switch (msgCode) {
                case 1:
                    // playerListener is used here without a null check, unlike in the other
                    // callbacks.
                    playerListener.onInfo(MediaPlayerManager.this, 39, null);

                    break;

                case 2:

                    // arg1 holds JSON text; every top-level key is turned into a string entry. If
                    // parsing fails part way, the entries collected so far are still dispatched.
                    String setData = arg1.toString();

                    Map<String, String> extradata = new HashMap<String, String>();
                    try {

                        JSONObject object = new JSONObject(setData);

                        Iterator<?> it = object.keys();

                        while (it.hasNext()) {
                            String key = it.next().toString();
                            String value = object.get(key).toString();

                            extradata.put(key, value);
                        }

                    } catch (Throwable e) {
                        Logger.error(logTag, e);
                    }

                    Logger.info(logTag, "onPlayCallback, message:" + msgCode + ",switchUrlInfo:" + setData);

                    dispatchEvent(5501, 0, 0, "", extradata);

                    break;

                case 3:
                    if (arg1 instanceof String) {
                        Logger.info(logTag, "handle seamless switchdefition message from download module, def:" + (String) arg1);

                        // A definition string sent by the download module triggers a seamless
                        // switch; any other argument type is ignored.
                        switchDefinitionCore(userInfo, playerVideoInfo, (String) arg1, false, 1, 0);
                    }
                    break;

                case 4:
                    Logger.info(logTag, "handle switchdefintion request.");
                    // Returning TRUE tells the download module that the switch request is
                    // accepted; every other message code returns null.
                    return Boolean.TRUE;

                default:
                    break;
            }

            return null;
        }

        @Override
        public String getPlayInfo(int type) {
            // type 0 returns the play count, 1 the ad play duration, 2 the time from load start to
            // open start, and 3 the player type; any other value returns null.
            if (type == 0) {
                return String.valueOf(playCount);
            } else if (type == 1) {
                return String.valueOf(adPlayDuration);
            } else if (type == 2) {
                return String.valueOf(openStartTime - loadStartTime);
            } else if (type == 3) {
                return String.valueOf(playerType);
            }
            return null;
        }

    };

    private LivePlayer.LiveCallback liveInfoCallback = new LivePlayer.LiveCallback() {

        /**
         * 请求Live视频信息成功.
         */
        @Override
        public void onGetLiveInfoSucceed(int returnId, TVKLiveVideoInfo tvkContext) {

            if (null != playerListener) {
                playerListener.onInfo(MediaPlayerManager.this, 34, System.currentTimeMillis());
            }

            // Live info results are likewise posted to the handler, with arg1 and arg2 set to 0
            // instead of the returned id.
            MessageUtils.sendMessage(handler, 900006, 0, 0, tvkContext);
        }

        /**
         * 请求Live视频信息失败.
         */
        @Override
        public void onGetLiveInfoFailed(int returnId, TVKLiveVideoInfo tvkContext) {
            if (null != playerListener) {
                playerListener.onInfo(MediaPlayerManager.this, 34, System.currentTimeMillis());
            }

            MessageUtils.sendMessage(handler, 900007, 0, 0, tvkContext);
        }
    };

    private AudioCapabilities audioCapabilities = null;

    private boolean isInnerSwitchNotified = false;

    private int audioRetryCount = 0;

    private PeriodicTimer timerTask = null;

    private int bufferCheckCount = 0;
    private int errorCodeCount = 0;

    private int bufferingTotal = 0;
    private boolean interActiveFlag = false;

    private long adPlayDuration = 0L;

    private Object lockObject = "";

}
