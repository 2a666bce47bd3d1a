package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.multimedia.tvkcommon.config.PlayConfig;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamBuilder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.newvideoad.VideoAdFactory;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.capability.DefinitionCapability;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginManager;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdBreak;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdManager2;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.LoopAdFactory;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.OverlayAdController;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PauseAdManager;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PreAdManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("HandlerLeak")
public class MediaPlayerManager implements ITVKMediaPlayer {

    private String logTag = "MediaPlayerMgr[TVKMediaPlayerManager.java]";

    private int preAdState = 200001;
    private int midAdState = 200001;
    private int loopAdState = 200001;
    private int postAdState = 200001;
    private int mgrState = 100001;

    private volatile int playerState = 100001;

    private Context context;// NOPMD

    private EventHandler handler;

    private boolean isPlayPending = false;

    private TVKPlayerVideoView videoView;// NOPMD

    private PreAdManager adManager;// NOPMD
    private AdManager2 adManager2;// NOPMD

    private ITVKPlayerBase player;// NOPMD

    private PauseAdManager midAd;// NOPMD
    private ITVKMediaPlayer.OnGetUserInfoListener userInfoListener;// NOPMD
    private PlayerListener playerListener;// NOPMD
    private ITVKPlayerBase.PlayerState playerState2 = ITVKPlayerBase.PlayerState.IDLE;

    private List<AdBreak> adItems;// NOPMD
    private AdBreak adController;
    private OverlayAdController loopAd;
    private int hevcLevel;

    private DownloadListener downloadListener = null;// NOPMD

    private TVKPlayerVideoInfo playerVideoInfo = null;// NOPMD
    private TVKPlayerVideoInfo currentVideoInfo = null;// NOPMD
    private TVKVideoInfo videoInfo;// NOPMD
    private ArrayList<Integer> definitionQueue;// NOPMD
    private StringBuilder logBuilder;// NOPMD
    private TVKUserInfo userInfo = null;// NOPMD
    private int playId = -1;
    private ITVKPlayManager playManager = null;// NOPMD
    private PlayerPlugin logoPlugin = null;// NOPMD
    private PluginManager pluginManager;// NOPMD
    private String definition = "";// NOPMD
    private long startPosition = 0;
    private long endPosition = 0;
    private long lastCheckPos = 0;
    private long lastSeekTime = 0;
    private float playbackSpeed = -1f;
    private boolean autoPlayFlag2 = false;
    private boolean adSkipFlag = false;
    private float audioGainRatio = 1f;
    private boolean forceH264 = false;
    private boolean isLivePlayed = false;
    private boolean isLoadingReported = false;

    private boolean autoPlayFlag = false;
    private volatile boolean isEnded = false;
    private boolean checkWidevine = true;
    private String drmUrl = null;
    private int drmError = 0;

    private String audioTrack = null;
    private String audioTrackCache = null;

    private int downloadType = 0;
    private PlaybackStats eventListeners = new PlaybackStats();

    private PlayerHandler audioCapabilities = null;
    // 记录inner switch通知外部的状态
    private boolean isInnerSwitchNotified = false;
    private int bufferingTotal = 0;



    private int adStatus = 0;


    // 开启中插广告
    private void createMidAd(final int instanceBy, final Object extra,
                             final boolean isFullScreen) {
        // The state is set to 200002 (the in-progress value that needRequestMidAd also checks)
        // before the post, so no second request is started while the runnable is queued; every
        // early exit resets it to 200001.
        midAdState = 200002;
        MessageUtils.post(new Runnable() {

            @Override
            public void run() {
                try {
                    if (videoView == null) {
                        Logger.e(logTag, "mid ad, view is null:");
                        midAdState = 200001;
                        return;
                    }

                    Logger.i(logTag, "start create mid ad");
                    boolean loadAd = true;
                    // A Boolean true in extraData means the ad break should be created without
                    // loading an ad.
                    if (adController.extraData instanceof Boolean) {
                        loadAd = !((Boolean) adController.extraData);
                    }

                    midAd = VideoAdFactory.createMidAd(context, videoView, isFullScreen, adStatus,
                            loadAd);
                    if (midAd != null) {
                        if (userInfoListener != null) {
                            userInfo = userInfoListener.onGetUserInfo(MediaPlayerManager.this);
                        }
                        midAd.setListener(midRollAdListener);
                        midAdState = 200002;
                        midAd.setOutputMute(adSkipFlag);
                        midAd.loadAd(instanceBy, playerVideoInfo, definition, userInfo, extra);
                    } else {
                        midAdState = 200001;
                    }
                } catch (Throwable e) {
                    Logger.printException(logTag, e);
                }
            }
        });
    }

    // 启动角标广告
    private void startLoopAd() {
        if (TVKMediaPlayerConfig.PlayerConfig.is_ad_on.getValue()) {
            MessageUtils.post(new Runnable() {

                @Override
                public void run() {
                    if (videoView == null) {
                        loopAdState = 200001;
                        Logger.e(logTag, "loop ad, view is null:");
                        return;
                    }

                    try {
                        Logger.i(logTag, "start create loop ad");
                        loopAd = LoopAdFactory.createLoopAd(context, videoView);
                        if (loopAd != null) {
                            if (userInfoListener != null) {
                                userInfo = userInfoListener.onGetUserInfo(MediaPlayerManager.this);
                            }
                            loopAdState = 200002;
                            loopAd.setListener(loopAdListener);
                            loopAd.loadAd(currentVideoInfo, definition, userInfo);
                        } else {
                            loopAdState = 200001;
                        }
                    } catch (Exception e) {
                        loopAdState = 200001;
                        Logger.e(logTag, "loop ad, e:" + e.toString());
                    }
                }
            });
        }
    }

    // 判断是否需要请求片尾广告
    private void tryStartPostrollAd(long mCurPosition) {
        TVKMediaPlayerConfig.AdConfig adConfig = PlayConfig.getAdConfig(playerVideoInfo.getCid());

        // && binds tighter than ||, so the is_ad_on check only applies alongside preAdState
        // 200001; a pre-roll in state 200006 passes whatever is_ad_on says. The post-roll is
        // requested at most once (postAdState must still be 200001), and only when the time left
        // before endPosition is within the configured window; for example, with a 15 s window the
        // request starts 15000 ms before that point.
        if ((TVKMediaPlayerConfig.PlayerConfig.is_ad_on.getValue()
                && preAdState == 200001
                || preAdState == 200006)
                && (midAdState == 200001
                || midAdState == 200006)
                && postAdState == 200001
                && getDuration() - mCurPosition - endPosition <= adConfig.get_postroll_ad_time
                * 1000L && 1 != playerVideoInfo.getPlayType() && 4 != playerVideoInfo.getPlayType()
                && 5 != playerVideoInfo.getPlayType()
                && !"gaotie_LAN".equals(playerVideoInfo.getConfigMapValue("playmode", ""))) {
            Logger.i(logTag,
                    "start load postrollAd ,mCurPosition = " + mCurPosition
                            + ", endPosition: " + endPosition + ",dura: "
                            + getDuration());
            // 加载后贴片广告
            postAdState = 200002;
            handler.sendEmptyMessage(900001);
        }
    }

    // 判断此时是否需要请求中插广告
    private boolean needRequestMidAd(long mCurPosition) {
        if (TVKMediaPlayerConfig.PlayerConfig.is_ad_on.getValue() && adItems != null
                && !adItems.isEmpty()
                && midAdState != 200002
                && midAdState != 200003
                && midAdState != 200004
                && midAdState != 200005
                && mgrState == 100006) {
            TVKMediaPlayerConfig.AdConfig adConfig = PlayConfig.getAdConfig(playerVideoInfo.getCid());
            try {
                Iterator<AdBreak> iter = adItems.iterator();
                while (iter.hasNext()) {
                    AdBreak adInfo = iter.next();
                    long midPlayPosition = adInfo.breakTime;
                    // A break matches when the position is within ±active_time seconds of it; for
                    // example, with an active time of 2 s, a break at 60000 ms matches from 58000
                    // to 62000 ms. It is removed from the list so it fires only once, and
                    // returning right after the remove keeps the iterator from being used again.
                    if (mCurPosition + adConfig.get_mid_ad_active_time * 1000 >= midPlayPosition
                            && mCurPosition - adConfig.get_mid_ad_active_time * 1000 <= midPlayPosition) {
                        adController = adInfo;
                        adItems.remove(adInfo);
                        Logger.i(logTag, "isNeedRequestMidAd ,mCurPosition = " + mCurPosition
                                + ", midPlayPosition: " + midPlayPosition);
                        return true;
                    }
                }
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }
        }
        return false;
    }

    @Override
    public boolean setOutputMute(boolean control) {
        boolean ret = false;
        adSkipFlag = control;
        try {
            // Only the first ad manager that is active gets the setting, checked in the order
            // pre-roll, post-roll, mid-roll; the main player always gets it as well, and the
            // return value comes from the player only.
            if (preAdState != 200006
                    && preAdState != 200001
                    && adManager != null) {
                adManager.setOutputMute(control);
            } else if (postAdState != 200006
                    && postAdState != 200001
                    && adManager2 != null) {
                adManager2.setOutputMute(control);
            } else if (midAdState != 200006
                    && midAdState != 200001
                    && midAd != null) {
                midAd.setOutputMute(control);
            }
            if (player != null) {
                ret = player.setOutputMute(control);
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    @Override
    public void setAudioGainRatio(float volumeRatio) {
        audioGainRatio = volumeRatio;
        try {
            if (preAdState != 200006
                    && preAdState != 200001
                    && adManager != null) {
                adManager.setAudioGainRatio(audioGainRatio);
            } else if (postAdState != 200006
                    && postAdState != 200001
                    && adManager2 != null) {
                adManager2.setAudioGainRatio(audioGainRatio);
            } else if (midAdState != 200006
                    && midAdState != 200001
                    && midAd != null) {
                midAd.setAudioGainRatio(audioGainRatio);
            }
            if (player != null) {
                player.setAudioGainRatio(audioGainRatio);
            }
        } catch (Exception e) {
            Logger.e(logTag, e.toString());
        }
    }

    @Override
    public boolean getOutputMute() {
        if (player != null) {
            return player.isOutputMute();
        } else {
            // With no player yet, the last requested value is returned so the setting is kept
            // until a player exists.
            return adSkipFlag;
        }

    }

    @Override
    public void setLoopback(boolean isLoopback) {
        Logger.i(logTag, "setLoopback, isLoopback: " + isLoopback);

        // Loopback reuses startPosition and endPosition as the loop bounds.
        autoPlayFlag2 = isLoopback;
        lastCheckPos = startPosition;
        lastSeekTime = endPosition;
        if (player != null) {
            player.setLoopback(autoPlayFlag2, startPosition, endPosition);
        }
    }

    @Override
    public boolean isLoopBack() {
        return autoPlayFlag2;
    }

    @Override
    public void switchDefinition(final String definition) {
        // If the listener returns null, the previously known user info is used.
        TVKUserInfo userInfo2 = this.userInfo;
        if (userInfoListener != null) {
            userInfo = userInfoListener.onGetUserInfo(this);
            if (userInfo != null) {
                userInfo2 = userInfo;
            }
        }

        switchDefinition(userInfo2, playerVideoInfo, definition);
    }

    @Override
    public void switchDefinition(final TVKUserInfo userInfo, final TVKPlayerVideoInfo videoInfo,
                                 final String definition) {
        switchDefinitionCore(userInfo, videoInfo, definition, false, 0, 0);
    }

    @Override
    public void switchDefinitionWithReopen(final TVKUserInfo userInfo, final TVKPlayerVideoInfo videoInfo,
                                           final String definition) {
        switchDefinitionCore(userInfo, videoInfo, definition, true, 0, 0);
    }

    private void switchDefinitionCore(final TVKUserInfo userInfo, final TVKPlayerVideoInfo videoInfo,
                                      final String definition, final boolean isForce, final int switchTriggerType, int isAutoSwitch) {
        // In the idle state (100001) there is no player to switch, so the call returns quietly
        // instead of throwing.
        if (mgrState == 100001) {
            Logger.w(logTag, "switchDefinition, state idel, player not running , do nothing");

            return;
        }

        if (videoInfo == null) {
            throw new IllegalArgumentException("argument error, videoInfo is null");
        }

        // Play types 2 and 3 need the definition list from the last CGI result; without it there
        // is nothing to choose from, so the call fails loudly.
        if (this.videoInfo == null && (2 == videoInfo.getPlayType()
                || 3 == videoInfo.getPlayType())) {
            throw new IllegalStateException("state error, none definition to choose");
        }

        Logger.i(logTag, "switchDefinition, switch to: " + definition + ", isForce: " + isForce
                + ", use_new: "
                + TVKMediaPlayerConfig.PlayerConfig.is_use_new_def_switch.getValue());

        if (1 != videoInfo.getPlayType()) {
            dispatchEvent(800, 0, 0, "",
                    new ParamBuilder()
                            .put("switchdefpstime", getCurrentPosition() / 1000)
                            .put("switchdefauto", 1)
                            .put("forceh264", String.valueOf(forceH264))
                            .build());
        }
        boolean canUseSeamless = true;
        // Switching to or from "audio", or playing DRM content, always needs a full reopen.
        if ((!TextUtils.isEmpty(this.definition) && this.definition.equals("audio"))
                || (!TextUtils.isEmpty(definition) && definition.equals("audio"))) {
            canUseSeamless = false;
        }

        if (!TextUtils.isEmpty(drmUrl)) {
            canUseSeamless = false;
        }

        playerVideoInfo = videoInfo;
        // For player description id 3, definitions above the configured soft HEVC level, as well
        // as "fhd" and "hdr10", cannot switch seamlessly.
        if (null != player && player.getPlayerDescriptionId() == 3
                && !TextUtils.isEmpty(definition)) {
            if (ParseUtils.compareDefinition(definition,
                    TVKMediaPlayerConfig.PlayerConfig.self_soft_hevc_definition.getValue()) > 0) {
                canUseSeamless = false;
            } else if (definition.equals("fhd")) {
                canUseSeamless = false;
            } else if (definition.equals("hdr10")) {
                canUseSeamless = false;
            }
        }

        if (definition.equalsIgnoreCase("imax")) { // IMAX无法无缝切换
            canUseSeamless = false;
        }

        // While the manager is in states 100002 through 100005, only a reopen is allowed.
        if (mgrState == 100002
                || mgrState == 100003
                || mgrState == 100004
                || mgrState == 100005) {
            Logger.i(logTag, "switchDefinition, manager state:" + mgrState);
            canUseSeamless = false;
        }

        if (player != null
                && !TVKMediaPlayerConfig.PlayerConfig.is_use_new_def_switch.getValue()
                && player.getPlayerDescriptionId() == 2
                && definition.equals("uhd")) {
            Logger.i(logTag, "switchDefinition failed, def is uhd.");
            canUseSeamless = false;
        }

        if (null != player && player.isPausing()) {
            canUseSeamless = false;
        }

        // The seamless path starts a new download task on the proxy and keeps the current player;
        // it needs the new switch mode, a non-live play type, a dl type of 3 or 8, no force flag,
        // and a player with description id 2 or 3. Any earlier check that cleared canUseSeamless
        // sends the call to the reopen path below.
        if (TVKMediaPlayerConfig.PlayerConfig.is_use_new_def_switch.getValue() && 1 != videoInfo.getPlayType()
                && this.videoInfo != null
                && (this.videoInfo.getDlType() == 3
                || this.videoInfo.getDlType() == 8) && !isForce
                && canUseSeamless && player != null
                && (player.getPlayerDescriptionId() == 3 || player.getPlayerDescriptionId() == 2)) {
            boolean isSelfDefOn = Boolean.valueOf(playerVideoInfo.getConfigMapValue("self_adaptive", "false"));
            // When isAutoSwitch is 0, eventListeners may defer the switch; the definition is then
            // left unchanged and nothing is started, so the caller sees no failure.
            if (isAutoSwitch == 0 && !eventListeners.shouldSwitchNow(definition, switchTriggerType, isSelfDefOn)) {
                Logger.i(logTag, "switchDefinition , deal switch later\uff0cdefinition\uff1a" + definition
                        + ", switchTriggerType:" + switchTriggerType + ",isSelfDefOn: " + isSelfDefOn);
            } else {
                // this.definition and downloadType are only updated once the switch is actually
                // taken, so a deferred switch leaves the old values in place for the next attempt.
                this.definition = definition;
                downloadType = switchTriggerType;
                int firstTryFormat = TVKPlayerStrategy.getFirstTryFormatForVOD(context, playerVideoInfo,
                        this.definition);
                int useCacheFlag = ParseUtils.parseInt(playerVideoInfo.getConfigMapValue("usecacheflag", ""), 0);
                playerVideoInfo.addProxyExtraMap("play_start_time", String.valueOf(getCurrentPosition() / 1000));
                if (TVKMediaPlayerConfig.PlayerConfig.is_support_mutli_audiotrack.getValue()
                        && !TextUtils.isEmpty(audioTrack)) {
                    playerVideoInfo.addExtraRequestParamsMap("atime", String.valueOf(getCurrentPosition() / 1000));
                    playerVideoInfo.addExtraRequestParamsMap("track", audioTrack);
                }
                if (TVKMediaPlayerConfig.PlayerConfig.enable_dolby_preview.getValue()) {
                    playerVideoInfo.addExtraRequestParamsMap("atime", String.valueOf(getCurrentPosition() / 1000));
                }
                if (playerListener != null) {
                    if (switchTriggerType == 1) {
                        playerListener.onInfo(this, 66, definition);
                    } else {
                        playerListener.onInfo(this, 46, 1);
                    }
                    int isSelfAdaptive = this.videoInfo.getDlType() == 8 ? 1 : 0;
                    playerListener.onInfo(this, 48, isSelfAdaptive);
                }
                hevcLevel = VideoInfoParamHelper.computeHevcLevel(playerVideoInfo, this.definition, forceH264);
                if (playerVideoInfo.getPlayType() == 2) {
                    VideoInfoParamHelper.applyVodParams(context, playerVideoInfo, videoView, forceH264);
                }
                // forceH264 is applied once, to computing the HEVC level for this switch, and is
                // reset so it does not carry over to later switches.
                forceH264 = false;
                // 清晰度超出当前播放器的能力时不带hevc等级
                if (player != null && (player.getPlayerDescriptionId() == 2
                        && DefinitionCapability.getDefinitionLevel(this.definition)
                        > DefinitionCapability.getMaxHardwareDefinitionLevel()
                        || player.getPlayerDescriptionId() == 3
                        && DefinitionCapability.getDefinitionLevel(this.definition)
                        > DefinitionCapability.getMaxSoftwareDefinitionLevel())) {
                    // Clearing hevcLevel alone is not enough; the "hevclv" request parameter is
                    // removed too so the server does not pick an HEVC level the current player
                    // cannot decode.
                    hevcLevel = -1;
                    playerVideoInfo.getExtraRequestParamsMap().remove("hevclv");
                }
                VideoInfoParamHelper.applyTrackParams(playerVideoInfo, audioTrack, startPosition);
                if (playerVideoInfo.getConfigMapValue("self_adaptive", "false").equalsIgnoreCase("true")) {
                    if (switchTriggerType == 1) {
                        playerVideoInfo.addProxyExtraMap("adaptive_type", String.valueOf(10));
                    } else {
                        playerVideoInfo.addProxyExtraMap("adaptive_type", String.valueOf(1));
                    }
                } else {
                    playerVideoInfo.addProxyExtraMap("adaptive_type", String.valueOf(0));
                }
                try {
                    playId = playManager.startOnlineOrOfflinePlay(context, firstTryFormat, playerVideoInfo.getCid(),
                            playerVideoInfo.getVid(), this.definition, playerVideoInfo.isNeedCharge(), false,
                            useCacheFlag, downloadListener, playerVideoInfo.getProxyExtraMap(),
                            playerVideoInfo.getExtraRequestParamsMap());
                    // playId now refers to the new download task; preload info is attached to that
                    // id, not to the one the player is still reading.
                    setPreloadInfo2Download(playId);
                    Logger.i(logTag, "switchDefinition seamless, new vodPlayerID: " + playId + ", dltype: "
                            + this.videoInfo.getDlType());
                } catch (Throwable e) {
                    Logger.printException(logTag, e);
                }
            }
        } else if (switchTriggerType == 1) {
            Logger.i(logTag, "switchDefinition failed, need reopen player, ignore seft adaptive switch def ");
        } else {
            this.definition = definition;
            long position = getCurrentPosition();
            // Play types 8 and 1 restart from 0 instead of resuming at the current position; type
            // 1 is also excluded from the switch report above and from the seamless path.
            if (8 == videoInfo.getPlayType() || 1 == videoInfo.getPlayType()) {
                position = 0;
            }

            if (playerListener != null) {
                playerListener.onInfo(this, 46, 0);
            }
            // 切清晰度，会根据之前的状态来决定恢复到何种状态

            long endPositionTmp = endPosition;
            float playbackSpeedTmp = playbackSpeed;
            Context contextTmp = context;

            boolean forceH264Tmp = forceH264;
            boolean isLoopback = autoPlayFlag2;
            boolean adSkipFlagBackup = adSkipFlag;
            float audioGainRatioBackup = audioGainRatio;
            ITVKPlayerBase.PlayerState playerState2Backup = playerState2;
            int playerStateBackup = playerState;
            PlayerPlugin logoPluginBackup = logoPlugin;
            List<AdBreak> adItems = this.adItems;
            int tmpPreStatus = preAdState;
            int bufferingTotalBackup = bufferingTotal;
            String audioTrackBackup = audioTrack;
            String audioTrackCacheBackup = audioTrackCache;

            PlayerHandler audioCapabilitiesBackup = audioCapabilities;
            boolean isInnerSwitchNotifiedBackup = isInnerSwitchNotified;

            pause();
            // stopPlayback clears per-playback fields, so every value captured above is taken
            // first and written back afterwards; a field added to the manager that must survive a
            // definition switch needs the same backup and restore here.
            stopPlayback(true, true);
            // adItems is restored from the local copy, so mid-roll breaks already removed by
            // needRequestMidAd stay consumed and are not played again after the reopen.
            this.adItems = adItems;
            isLoadingReported = true;
            playbackSpeed = playbackSpeedTmp;

            autoPlayFlag2 = isLoopback;
            audioGainRatio = audioGainRatioBackup;
            adSkipFlag = adSkipFlagBackup;
            endPosition = endPositionTmp;

            forceH264 = forceH264Tmp;

            logoPlugin = logoPluginBackup;
            // The logo plugin survives the stop only through this re-registration; without it the
            // reopened player would show no logo.
            if (pluginManager != null && logoPlugin != null) {
                pluginManager.addPlugin(logoPlugin);
            }
            this.playerState2 = playerState2Backup;
            playerState = playerStateBackup;

            bufferingTotal = bufferingTotalBackup;
            audioTrack = audioTrackBackup;

            audioTrackCache = audioTrackCacheBackup;
            audioCapabilities = audioCapabilitiesBackup;
            isInnerSwitchNotified = isInnerSwitchNotifiedBackup;

            openMediaPlayer(contextTmp, userInfo, videoInfo, definition, position,
                    endPositionTmp);
        }
    }

    private void switchDefinitionAt(final String definition, long position) {
        switchDefinitionInner(definition, position, true);
    }

    private void switchDefinitionInner(final String definition, long position, boolean needUpdate) {
        Logger.i(logTag, "switchDefinitionInner, switch to: " + definition + " ,position = "
                + position);

        Context contextBack = context;
        TVKUserInfo userInfo2 = userInfo;
        TVKPlayerVideoInfo videoInfo = playerVideoInfo;

        // "defnsrc" is only tagged when the definition actually changes, so a reopen at the same
        // definition does not look like an internal definition switch.
        if (videoInfo != null && !TextUtils.isEmpty(definition) && !definition.equals(this.definition)) {
            videoInfo.addExtraRequestParamsMap("defnsrc", String.valueOf(10));
        }

        if (userInfoListener != null) {
            userInfo = userInfoListener.onGetUserInfo(this);
            if (userInfo != null) {
                userInfo2 = userInfo;
            }
        }

        if (playerListener != null) {
            if (needUpdate) {
                playerListener.onInfo(this, 40, definition);
                // The flag records that an inner switch was reported to the listener; it is backed
                // up and restored below so stopPlayback does not lose it.
                isInnerSwitchNotified = true;
            }
            playerListener.onInfo(this, 21, null);
        }

        boolean forceNoDrm = !TextUtils.isEmpty(drmUrl) && !checkWidevine;
        dispatchEvent(800, 0, 0, "",
                new ParamBuilder()
                        .put("switchdefpstime", getCurrentPosition() / 1000)
                        .put("switchdefauto", 0)
                        .put("forceh264", String.valueOf(forceH264))
                        .put("drm_error", String.valueOf(drmError))
                        .put("force_no_drm", forceNoDrm)
                        .build());

        // A negative position means "keep the current one"; play types 8 and 1 still restart from
        // 0.
        position = (position < 0) ? getCurrentPosition() : position;
        if (videoInfo != null && (8 == videoInfo.getPlayType()
                || 1 == videoInfo.getPlayType())) {
            position = 0;
        }

        long endPositionTmp = endPosition;
        ArrayList<Integer> definitionQueueBak = definitionQueue;
        StringBuilder logBuilderBak = logBuilder;

        boolean forceH264Tmp = forceH264;

        ITVKPlayerBase.PlayerState playerState2Backup = playerState2;
        int playerStateBackup = playerState;
        float playbackSpeedBack = playbackSpeed;

        boolean loopbackBack = autoPlayFlag2;
        boolean adSkipFlagBackup = adSkipFlag;
        float audioGainRatioBackup = audioGainRatio;
        PlayerPlugin logoPluginBackup = logoPlugin;
        boolean checkWidevineBak = checkWidevine;
        PlayerHandler audioCapabilitiesBackup = audioCapabilities;
        boolean isInnerSwitchNotifiedBackup = isInnerSwitchNotified;

        pause();
        // The second argument differs from the reopen path in switchDefinitionCore (false here,
        // true there); everything captured above is put back after this call before the player is
        // reopened.
        stopPlayback(true, false);

        definitionQueue = definitionQueueBak;
        logBuilder = logBuilderBak;
        // After the reopen, playback resumes on its own and the ended flag is cleared, so the
        // switch always continues playing.
        autoPlayFlag = true;
        isEnded = false;

        forceH264 = forceH264Tmp;
        // isLivePlayed is set from the saved forceH264 value, not from its own earlier value.
        isLivePlayed = forceH264Tmp;
        endPosition = endPositionTmp;

        adSkipFlag = adSkipFlagBackup;
        autoPlayFlag2 = loopbackBack;
        audioGainRatio = audioGainRatioBackup;

        playbackSpeed = playbackSpeedBack;
        logoPlugin = logoPluginBackup;
        if (pluginManager != null && logoPlugin != null) {
            pluginManager.addPlugin(logoPlugin);
        }
        this.playerState2 = playerState2Backup;
        playerState = playerStateBackup;

        checkWidevine = checkWidevineBak;
        audioCapabilities = audioCapabilitiesBackup;
        isInnerSwitchNotified = isInnerSwitchNotifiedBackup;

        openMediaPlayer(contextBack, userInfo2, videoInfo, definition, position, endPositionTmp);
    }

}
