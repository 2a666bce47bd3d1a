package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.TVKFactoryManager;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.BaseInfo;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.CpuUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.DeviceStateReceiver;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamBuilder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkcommon.wrapper.AuthWrapper;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKVideoViewBase;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.newvideoad.ITVKAdMgr;
import com.tencent.qqlive.multimedia.tvkplayer.newvideoad.VideoAdFactory;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginManager;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;
import com.tencent.qqlive.multimedia.tvkplayer.report.BasicReport;
import com.tencent.qqlive.multimedia.tvkplayer.report.BossReportManager;
import com.tencent.qqlive.multimedia.tvkplayer.report.ReportPlugin;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdBreak;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdItem;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdManager2;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.OverlayAdController;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@SuppressLint({"HandlerLeak"})
public class MediaPlayerManager implements ITVKMediaPlayer {
    private AdBreak adController;
    private boolean adDownloadDone = false;
    private ITVKAdMgr adMgr;
    private AdManager2 adManager2;
    private boolean adSkipped = false;
    private boolean aacSwitchPending = false;
    private boolean autoPlayFlag = false;
    private PlayerPlugin bossCmdReporter = null;
    private PlayerPlugin bossVvReporter = null;
    private PlayerPlugin bufferPlugin = null;
    private boolean isForceBuffer = false;
    private boolean isLoadingReported = false;
    private boolean isPreparedDownload = false;
    private Context context;
    private Map<String, String> cdnHttpHeaders = null;
    private DownloadListener downloadListener = null;
    private String definition = "";
    private long audioPrePlayStart =0;
    private HashMap<String, TVKVideoInfo> videoInfoMap;
    private long endPosition = 0;
    private FormatHelper formatHelper;
    private PlayerHandler handler;
    private int loopAdState = 200001;
    private String logTag = "MediaPlayerMgr[TVKMediaPlayerManager.java]";
    private int lastErrorCode;
    private int midAdState = 200001;
    private int mgrState = 100001;
    private int playId2 = -1;
    private ITVKPlayManager playManager = null;
    private PlayerListener playerListener;
    private TVKPlayerVideoInfo playerVideoInfo;
    private int postAdState = 200001;
    private int preAdState = 200001;
    private List<AdItem> adItems2 = null;
    private TVKPlayerVideoInfo currentVideoInfo = null;
    private ITVKPlayerBase player;
    private PluginManager pluginManager;
    private long startPosition = 0;
    private long startTime = 0;
    private TVKPlayerVideoView videoView;
    private TVKUserInfo userInfo = null;

    private OverlayAdController.AdListener loopAdListener = new OverlayAdController.AdListener() {
        @Override
        public void onReceivedAd(List<AdItem> list, long seekTime) {
            Logger.info(MediaPlayerManager.this.logTag, "loop ad, onReceivedAd mLoopAdState:" + MediaPlayerManager.this.loopAdState);
            // Ads are accepted only while the loop ad request is pending (200002); late responses
            // in other states are ignored.
            if (200002 == MediaPlayerManager.this.loopAdState) {
                // An empty ad list resets the loop ad state to 200001 without starting playback.
                if (list == null || list.isEmpty()) {
                    Logger.error(MediaPlayerManager.this.logTag, "loop ad, adPlayUrlList is empty");
                    MediaPlayerManager.this.loopAdState = 200001;
                    return;
                }
                MediaPlayerManager.this.loopAdState = 200005;
                MediaPlayerManager.this.adItems2 = list;
                Logger.info(MediaPlayerManager.this.logTag, "loop ad, StartPlayByUrl:" + ((AdItem) MediaPlayerManager.this.adItems2.get(0)).getUrl());
                if (TVKFactoryManager.getPlayManager() != null) {
                    // The first ad is started and then removed, so adItems2 afterwards holds only
                    // the ads still to play. If no play manager exists the state is still 200005
                    // but nothing plays.
                    MediaPlayerManager.this.playId2 = TVKFactoryManager.getPlayManager().StartPlayByUrl(0, 3, 3, "", "", 0, false, TVKCommParams.getStaGuid(), 0, 0, ((AdItem) MediaPlayerManager.this.adItems2.get(0)).getUrl());
                    MediaPlayerManager.this.adItems2.remove(0);
                    MediaPlayerManager.this.startTime = seekTime;
                }
            }
        }

        @Override
        public void onGetAdError(int errCode, boolean isLoopRequest) {
            Logger.info(MediaPlayerManager.this.logTag, "onGetAdError(), loop ad, onGetAdError, mLoopAdState = " + MediaPlayerManager.this.loopAdState);
            // On ad error during a pending loop request the main video is started directly instead
            // of the ad.
            if (200002 == MediaPlayerManager.this.loopAdState) {
                MediaPlayerManager.this.loopAdState = 200006;
                try {
                    int usecache;
                    Logger.info(MediaPlayerManager.this.logTag, "onGetAdError(), startOnlineOrOfflinePlay, vid = " + MediaPlayerManager.this.currentVideoInfo.getVid());

                    // A missing or non-numeric "usecacheflag" is parsed as 0.
                    usecache = ParseUtils.parseInt(MediaPlayerManager.this.currentVideoInfo.getConfigMapValue("usecacheflag", ""), 0);
                    MediaPlayerManager.this.playId2 = MediaPlayerManager.this.playManager.startOnlineOrOfflinePlay(MediaPlayerManager.this.context, 3, MediaPlayerManager.this.currentVideoInfo.getCid(), MediaPlayerManager.this.currentVideoInfo.getVid(), MediaPlayerManager.this.definition, MediaPlayerManager.this.currentVideoInfo.isNeedCharge(), false, usecache, MediaPlayerManager.this.downloadListener, MediaPlayerManager.this.playerVideoInfo.getProxyExtraMap(), MediaPlayerManager.this.currentVideoInfo.getExtraRequestParamsMap());
                    MediaPlayerManager.this.setPreloadInfo2Download(MediaPlayerManager.this.playId2);
                } catch (Throwable e) {
                    Logger.error(MediaPlayerManager.this.logTag, "onGetAdError, download start failed, " + e.toString());
                    MediaPlayerManager.this.notifyError(200, 111001, 0, (int) MediaPlayerManager.this.startPosition, "", null);
                }
            }
        }

        @Override
        public Object onAdCustomCommand(String a, Object ob) {
            if (MediaPlayerManager.this.playerListener != null) {
                return MediaPlayerManager.this.playerListener.onAdCustomCommand(MediaPlayerManager.this, a, ob);
            }
            return null;
        }
    };
    private ITVKPlayerBase.IPlayerBaseCallBack playerCallBack = new ITVKPlayerBase.IPlayerBaseCallBack() {
        @Override
        public void onEvent(int msg, int what, int arg2, Object extra) {
            // Player events are forwarded to the handler so they are handled on its thread, not
            // the player's callback thread.
            MessageUtils.sendMessage(MediaPlayerManager.this.handler, msg, what, arg2, extra);
        }
    };
    private ITVKPlayerBase.EncryptFileCallBack encryptFileCallBack = new ITVKPlayerBase.EncryptFileCallBack() {

        @Override
        public long openFile(String path) {
            // On failure the open returns 0 as the handle.
            long nOpenHandle = 0;
            try {
                return TVKFactoryManager.getEncryptFileIO().decryptIOOpen(path);
            } catch (Exception e) {
                Logger.printException(MediaPlayerManager.this.logTag, e);
                return nOpenHandle;
            }
        }

        @Override
        public long readFile(String path, byte[] buffer, int bufferLen, long offset) {
            // A failed read reports 0 bytes read.
            long nReadLen = 0;
            try {
                nReadLen = TVKFactoryManager.getEncryptFileIO().decryptIORead(path, buffer, bufferLen, offset);
            } catch (Exception e) {
                Logger.printException(MediaPlayerManager.this.logTag, e);
            }
            return nReadLen;
        }

        @Override
        public long closeFile(String path) {
            long nRetCode = 0;
            try {
                return TVKFactoryManager.getEncryptFileIO().decryptIOClose(path);
            } catch (Exception e) {
                Logger.printException(MediaPlayerManager.this.logTag, e);
                return nRetCode;
            }
        }
    };
    private ITVKPlayerBase.CaptureCallBack captureCallBack = new ITVKPlayerBase.CaptureCallBack() {
        @Override
        public void onCaptureSucceed(int requestId, long videoRatio, int width, int height, Bitmap bitmap, long times) {
            Logger.info(MediaPlayerManager.this.logTag, "onCaptureSucceed , id: " + requestId + ", width: " + width + " height: " + height + ", times: " + times);
            if (MediaPlayerManager.this.playerListener != null) {
                MediaPlayerManager.this.playerListener.onCaptureImageSucceed(MediaPlayerManager.this, requestId, width, height, bitmap);
            }
        }

        @Override
        public void onCaptureFailed(int requestId, int errCode) {
            Logger.error(MediaPlayerManager.this.logTag, "onCaptureFailed , id: " + requestId + ", errCode: " + errCode);
            if (MediaPlayerManager.this.playerListener != null) {
                MediaPlayerManager.this.playerListener.onCaptureImageFailed(MediaPlayerManager.this, requestId, errCode);
            }
        }
    };

    private SecondBufferChecker.PreloadCallback secondBufferListener = new SecondBufferChecker.PreloadCallback() {

        @Override
        public void onSecondBufferStart(final long bufferstime, final long position) {
            MediaPlayerManager.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    int seIntreason = 0;
                    // The reason is read only for a valid play id; otherwise 0 is reported.
                    if (!(MediaPlayerManager.this.playManager == null || MediaPlayerManager.this.playId2 <= 0)) {
                        seIntreason = MediaPlayerManager.this.playManager.getPlayPropertyInfo(MediaPlayerManager.this.playId2, 1);
                    }
                    long checkTm = (long) TVKMediaPlayerConfig.PlayerConfig.secondbuffer_time_duration.getValue().intValue();
                    // For "uhd" and "fhd" the check time is doubled, e.g. a configured 5000
                    // becomes 10000.
                    if (MediaPlayerManager.this.definition.equals("uhd") || MediaPlayerManager.this.definition.equals("fhd")) {
                        checkTm = (long) (TVKMediaPlayerConfig.PlayerConfig.secondbuffer_time_duration.getValue().intValue() * 2);
                    }
                    Logger.info(MediaPlayerManager.this.logTag, "secondbuffercheck, second buffer start.");
                    MediaPlayerManager.this.dispatchEvent(111, 0, 0, "", new ParamBuilder().put("seconfbufferreason", Integer.valueOf(seIntreason)).put("seconfbufferposition", Long.valueOf(position)).put("seconfbufferduration", Long.valueOf(getPlayDuration())).put("seconfbufferstime", Long.valueOf(bufferstime)).put("checktime", Long.valueOf(checkTm)).build());
                    if (MediaPlayerManager.this.playManager != null) {
                        MediaPlayerManager.this.playManager.setPlayingState(MediaPlayerManager.this.playId2, 4);
                    }
                    // The force-buffer flag is set inside the posted runnable, while the stop and
                    // seek callbacks set it immediately on the calling thread.
                    MediaPlayerManager.this.isForceBuffer = true;
                }
            });
        }

        @Override
        public void onSecondBufferStop(long bufferstime) {
            MediaPlayerManager.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    MediaPlayerManager.this.dispatchEvent(112, 0, 0, "", new ParamBuilder().put("seconfbufferetime", Long.valueOf(System.currentTimeMillis())).build());
                }
            });
            Logger.info(MediaPlayerManager.this.logTag, "secondbuffercheck, second buffer stop.");
            MediaPlayerManager.this.isForceBuffer = false;
        }

        @Override
        public void onSeekBufferStart(long tmLength) {
            MediaPlayerManager.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    MediaPlayerManager.this.dispatchEvent(114, 0, 0, "", null);
                }
            });
            Logger.info(MediaPlayerManager.this.logTag, "secondbuffercheck, seek buffer start.");
            MediaPlayerManager.this.isForceBuffer = true;
        }

        @Override
        public void onSeekBufferStop(long tmLength) {
            MediaPlayerManager.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    MediaPlayerManager.this.dispatchEvent(115, 0, 0, "", null);
                }
            });
            Logger.info(MediaPlayerManager.this.logTag, "secondbuffercheck, seek buffer stop.");
            MediaPlayerManager.this.isForceBuffer = false;
        }

        @Override
        public long getPlayPosition() {
            // Returns 0 when there is no player or reading the position throws.
            long pos = 0;
            try {
                if (MediaPlayerManager.this.player != null) {
                    return MediaPlayerManager.this.player.getCurrentPositionMs();
                }
            } catch (Exception e) {
                Logger.printException(MediaPlayerManager.this.logTag, e);
            }
            return pos;
        }

        @Override
        public long getPlayDuration() {
            long duration = 0;
            try {
                if (MediaPlayerManager.this.player != null) {
                    duration = MediaPlayerManager.this.player.getDurationMs();
                }
            } catch (Exception e) {
                Logger.printException(MediaPlayerManager.this.logTag, e);
            }
            return duration;
        }

    };
    private SecondBufferTimer.NetworkCheckCallback secondBufferTimerListener = new SecondBufferTimer.NetworkCheckCallback() {
        @Override
        public void onBufferPercent(int percent) {
            Logger.info(MediaPlayerManager.this.logTag, "secondbufferTimer, percent:" + percent);

            // The network check is requested only when the buffer percent reaches the configured
            // threshold and the check is enabled.
            if (percent >= TVKMediaPlayerConfig.PlayerConfig.secondbuffer_time_percent.getValue().intValue()) {
                if (TVKMediaPlayerConfig.PlayerConfig.secondbuffer_check_network_enable.getValue().booleanValue()) {
                    // ask the handler to check the network while buffering takes too long
                    MessageUtils.sendMessage(MediaPlayerManager.this.handler, 900010, 0, 0, 0);
                }
            }
        }
    };
    private DeviceStateReceiver.HeadsetListener headsetReceiver = new DeviceStateReceiver.HeadsetListener() {
        @Override
        public void onWiredHeadset(Context ctx, boolean plugged) {
            Logger.info(MediaPlayerManager.this.logTag, "receiver , wire headset : " + (plugged ? "connected" : "disconnected"));
            MediaPlayerManager.this.onHeadPhonePlug(0, plugged);
        }

        @Override
        public void onBluetoothHeadset(Context ctx, boolean plugged) {
            Logger.info(MediaPlayerManager.this.logTag, "receiver , bluetooth headset : " + (plugged ? "connected" : "disconnected"));
            MediaPlayerManager.this.onHeadPhonePlug(1, plugged);
        }

        @Override
        public void onNetworkChanged(final Context ctx) {
            Logger.info(MediaPlayerManager.this.logTag, "receiver , network state change");
            try {
                // Network and device info are refreshed on the pool thread; the switch handling
                // below runs right away without waiting for that refresh.
                MessageUtils.threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CpuUtils.updateNetworkState(MediaPlayerManager.this.context);
                        } catch (Exception e2) {
                            Logger.error("MediaPlayerMgr", e2.toString());
                        }
                        CpuUtils.updateDeviceInfo(ctx);
                    }
                });
            } catch (OutOfMemoryError e3) {
                Logger.error("MediaPlayerMgr", e3.toString());
            }
            MediaPlayerManager.this.handleNetworkSwitch(ctx);
        }
    };


    public MediaPlayerManager(Context context, ITVKVideoViewBase videoView) {
        // A random suffix makes log lines of different manager instances distinguishable.
        this.logTag = "MediaPlayerMgr" + new Random().nextInt();
        Logger.info(this.logTag, "Create TVKMediaPlayerManager, version: " + BaseInfo.getPlayerVersion());
        this.mgrState = 100001;
        this.preAdState = 200001;
        this.midAdState = 200001;
        this.postAdState = 200001;
        this.lastErrorCode = 100001;
        // The application context is kept, not the caller's, so an Activity is not held by the
        // manager.
        this.context = context.getApplicationContext();
        this.userInfo = new TVKUserInfo();
        this.playerListener = new PlayerListener();
        this.formatHelper = new FormatHelper();
        // Only TVKPlayerVideoView is used; any other view implementation is treated as no view.
        if (videoView == null || !(videoView instanceof TVKPlayerVideoView)) {
            this.videoView = null;
        } else {
            this.videoView = (TVKPlayerVideoView) videoView;
        }
        if (this.videoView != null) {
            this.videoView.addViewCallBack(this.videoViewCallBack);
        }
        this.pluginManager = new PluginManager();
        ReportPlugin feitianReporter = BossReportManager.getCustomReportManager().createReport(this.context.getApplicationContext(), "feitian_report");
        if (feitianReporter != null && this.pluginManager != null) {
            this.pluginManager.addPlugin((PlayerPlugin) feitianReporter);
        }
        ReportPlugin defaultReporter = BossReportManager.getCustomReportManager().createReport(this.context.getApplicationContext(), "private_report");
        if (defaultReporter != null && this.pluginManager != null) {
            this.pluginManager.addPlugin((PlayerPlugin) defaultReporter);
        }
        MessageUtils.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                CpuUtils.updateDeviceInfo(MediaPlayerManager.this.context);
            }
        });
    }

    @Override
    public synchronized void openMediaPlayer(Context context, TVKUserInfo user, TVKPlayerVideoInfo info, String definition, long startPosition, long endPosition) {
        // Authorization is checked before the state so an unauthorized open reports 111005 even in
        // a wrong state.
        if (!AuthWrapper.isAuthorized()) {
            Logger.error(this.logTag, "OpenMediaPlayer fail, because unAuthorized or authorized failed!");
            notifyError(200, 111005, 0, 0, "", null);
        } else if (this.mgrState != 100001) {
            Logger.error(this.logTag, "OpenMediaPlayer, state error: " + this.mgrState);
            notifyError(200, 111003, 0, 0, "", null);
        } else {
            if (context != null) {
                this.context = context.getApplicationContext();
            }
            PlayInfoHelper.preprocess(info);
            if (info != null) {
                ParamsHelper.mergeParams(info.getConfigMap(), info.getExtraRequestParamsMap());
            }
            // For live play (type 1) a "live_playbacktime" config entry replaces any
            // "playbacktime" request parameter and is then removed from the config map, so it is
            // applied only once.
            if (info != null && info.getPlayType() == 1 && info.configMapContainsKey("live_playbacktime")) {
                // The old request value is removed first so the config value is the only one sent.
                info.getExtraRequestParamsMap().remove("playbacktime");
                String playBackTime = info.getConfigMapValue("live_playbacktime", "");
                // A value longer than 10 digits is taken as milliseconds and divided down to
                // seconds, e.g. "1700000000123" becomes "1700000000"; 10 digits or fewer pass
                // through unchanged. A non-numeric value this long makes Long.parseLong throw
                // NumberFormatException out of openMediaPlayer.
                if (playBackTime.length() > 10) {
                    playBackTime = String.valueOf(Long.parseLong(playBackTime) / 1000);
                }
                Logger.warn(this.logTag, "configMap playBackTime ==" + playBackTime);
                info.addExtraRequestParamsMap("playbacktime", playBackTime);
                info.removeConfigMap("live_playbacktime");
            }
            initHandler();
            if (user != null) {
                this.cdnHttpHeaders = user.getCdnHttpHeader();
            }
            // The handler must exist, so initHandler must run before this check.
            if (EffectChecker.isParamValid(this.context, info) && this.handler != null && this.playerListener != null && this.playerListener.isValid()) {
                if (user == null) {
                    user = new TVKUserInfo();
                }
                // Negative start and end positions are clamped to 0.
                this.startPosition = startPosition > 0 ? startPosition : 0;
                this.audioPrePlayStart = this.startPosition;
                this.endPosition = endPosition > 0 ? endPosition : 0;
                this.playerVideoInfo = info;
                this.userInfo = user;
                initPlugins(info);
                // The quality reporter is created at most once per manager and only when this open
                // is not an auto-play or already-reported loading.
                if (this.bufferPlugin == null && !this.isLoadingReported && !this.autoPlayFlag && this.pluginManager != null) {
                    this.bufferPlugin = BossReportManager.getQualityReportManager().createQualityReport(this.context, null);
                    if (this.bufferPlugin != null) {
                        ((BasicReport) this.bufferPlugin).setSpeedCallback(new BasicReport.SpeedCallback() {
                            @Override
                            public int getSpeed() {
                                return MediaPlayerManager.this.getDownloadSpeed(2);
                            }
                        });
                        this.pluginManager.addPlugin(this.bufferPlugin);
                    }
                }
                // Play types not listed leave bossCmdReporter null, and that null is still handed
                // to addPlugin.
                if (!(this.bossCmdReporter != null || this.isLoadingReported || this.autoPlayFlag || this.pluginManager == null)) {
                    switch (this.playerVideoInfo.getPlayType()) {
                        case 1:
                            this.bossCmdReporter = BossReportManager.getBossReportManager().createBossReport(this.context, "boss_cmd_live");
                            break;
                        case 2:
                        case 3:
                            this.bossCmdReporter = BossReportManager.getBossReportManager().createBossReport(this.context, "boss_cmd_vod");
                            break;

                        case 4:
                        case 5:
                            this.bossCmdReporter = BossReportManager.getBossReportManager().createBossReport(this.context, "boss_cmd_vod");
                            break;
                        case 8:
                            this.bossCmdReporter = BossReportManager.getBossReportManager().createBossReport(this.context, "boss_cmd_loop");
                            break;
                    }
                    this.pluginManager.addPlugin(this.bossCmdReporter);
                }
                // The vv reporter is created once and then reused across opens.
                if (this.bossVvReporter == null) {
                    this.bossVvReporter = BossReportManager.getBossReportManager().createBossReport(this.context, "boss_cmd_vv");
                    this.pluginManager.addPlugin(this.bossVvReporter);
                }
                // The play id is built before definition, ad and state fields are reset, using the
                // raw startPosition argument rather than the clamped field.
                final String pid = generatePlayId(this.isLoadingReported || this.autoPlayFlag, startPosition, this.userInfo, this.playerVideoInfo);
                // The chosen definition is stored on the manager and also kept in lastDef only for
                // the log line below.
                String lastDef = this.definition = TVKPlayerStrategy.getPlayerDef(this.context, info, definition);
                this.adDownloadDone = false;
                this.isPreparedDownload = false;
                this.lastErrorCode = 100001;
                // The headers read from the user above are cleared here, so after this point
                // cdnHttpHeaders is always null for this open.
                this.cdnHttpHeaders = null;
                // Auto-play opens are counted as loading reported once, which keeps the buffer and
                // boss cmd reporters from being created on the following opens.
                if (!this.isLoadingReported && this.autoPlayFlag) {
                    this.isLoadingReported = true;
                }
                if (this.videoView != null) {
                    this.videoView.addViewCallBack(this.videoViewCallBack);
                }
                // An empty cid falls back to the vid.
                if (TextUtils.isEmpty(this.playerVideoInfo.getCid())) {
                    this.playerVideoInfo.setCid(this.playerVideoInfo.getVid());
                }
                TVKCommParams.setQQ(user.getUin());
                TVKCommParams.setReportInfoMap(info.getReportInfoMap());
                // Loop play (type 8) starts each open with an empty video info map.
                if (this.playerVideoInfo.getPlayType() == 8) {
                    if (this.videoInfoMap != null) {
                        this.videoInfoMap.clear();
                    } else {
                        this.videoInfoMap = new HashMap();
                    }
                }
                this.preAdState = 200001;
                this.midAdState = 200001;
                this.postAdState = 200001;
                // Moving to 100002 here makes any further openMediaPlayer call fail with 111003
                // until the state returns to 100001.
                this.mgrState = 100002;
                // The ad manager is created on the first open; later opens only push the new video
                // info, user info and definition into it.
                if (this.adMgr == null) {
                    this.adMgr = VideoAdFactory.createAdMgr(this.context, this.videoView);
                    if (this.adMgr != null) {
                        this.adMgr.setAdMgrListener(this.adMgrCallback);
                        this.pluginManager.addPlugin((PlayerPlugin) this.adMgr);
                        this.adMgr.setPlayInfo(this.playerVideoInfo, this.definition, this.userInfo);
                    }
                } else {
                    this.adMgr.updateVideoInfo(this.playerVideoInfo);
                    this.adMgr.updateUserInfo(this.userInfo);
                    this.adMgr.updateDefinition(this.definition);
                }
                int hotvideoflag = 0;
                // hotvideoflag is 1 for "hot_video", 2 for "mini_video", 0 otherwise; the match
                // ignores case.
                if ("hot_video".equalsIgnoreCase(info.getConfigMapValue("play_window", ""))) {
                    hotvideoflag = 1;
                } else if ("mini_video".equalsIgnoreCase(info.getConfigMapValue("play_window", ""))) {
                    hotvideoflag = 2;
                }
                // Positions in this event are reported in seconds, e.g. a start of 90500 ms is
                // sent as 90.
                dispatchEvent(5, 0, 0, "", new ParamBuilder().put("DolbyToAAC", Boolean.valueOf(this.aacSwitchPending)).put("hotvideoflag", Integer.valueOf(hotvideoflag)).put("definition", this.definition).put("startposition", Long.valueOf(startPosition / 1000)).build());
                if (!TextUtils.isEmpty(this.playerVideoInfo.getConfigMapValue("track", ""))) {
                    dispatchEvent(5800, 0, 0, "", new ParamBuilder().put("switchaudiopstime", Long.valueOf(startPosition / 1000)).put("switchaudioauto", Integer.valueOf(0)).build());
                }
                Logger.info(this.logTag, "OpenMediaPlayer, vid: " + this.playerVideoInfo.getVid() + " lastDef: " + lastDef + " startpos: " + startPosition + " endpos: " + endPosition + " vip: " + user.isVip() + ", upc: " + TVKCommParams.upc + ",cookie:" + (this.userInfo.getLoginCookie() != null ? "***" : "null") + ", uin: " + this.userInfo.getUin());
                if (TVKMediaPlayerConfig.PlayerConfig.early_push_enable.getValue().booleanValue()) {
                    Map<String, Object> map = new HashMap();
                    map.put("is_playing", String.valueOf(1));
                    TVKFactoryManager.getPlayManager().setUserData(map);
                }
                // When the config allows it the CGI request runs on the calling thread; otherwise
                // it is posted to the handler so it runs after this synchronized method returns.
                if (TVKMediaPlayerConfig.PlayerConfig.cgi_in_uithread.getValue().booleanValue()) {
                    requestCgiAndPlay(pid);
                } else {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            requestCgiAndPlay(pid);
                        }
                    });
                }
            } else {
                Logger.error(this.logTag, "OpenMediaPlayer fail, because param is invalid!");
                notifyError(200, 111002, 0, 0, "", null);
            }
        }
    }
}
