package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamBuilder;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.TVKLiveVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.newvideoad.ITVKAdMgr;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.MidAdManager;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PostRollAdManager;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PreAdManager;

@SuppressLint("HandlerLeak")
public class MediaPlayerManager implements ITVKMediaPlayer {

    private static final int TVK_ENC_TYPE_H264 = 1;

    private static final int TVK_ENC_TYPE_HEVC = 2;

    private String logTag = "MediaPlayerMgr[TVKMediaPlayerManager.java]";

    private FormatHelper formatHelper;

    private PlayerListener playerListener;

    private PostRollAdManager postRollAdManager;

    private MidAdManager midAd;

    private ITVKAdMgr adMgr;

    private int preAdState = 200001;

    private int postAdState = 200001;

    private int midAdState = 200001;

    private PreAdManager adManager;

    private int mgrState = 100001;

    private boolean accurateStartEnabled = false;

    private boolean isSeeking = false;

    private String playUrl = null;

    private String[] backupUrls = null;

    private String captureUrl = null;

    private TVKNetVideoInfo netVideoInfo = null;

    private ITVKPlayerBase player;

    private TVKPlayerVideoInfo playerVideoInfo = null;

    private TVKUserInfo userInfo = null;

    private int playId = -1; // downloadproxy返回值;

    private int playId2 = -1; // 第二个downloadproxy返回值;

    private int livePlayId = -1; // 直播downloadproxy返回码;

    private TVKVideoInfo videoInfo;

    private TVKLiveVideoInfo liveVideoInfo;

    private ITVKPlayManager playManager = null;

    private TVKVideoInfo switchVideoInfo;

    private boolean isPreparedDownload = false;

    private int cachedBufferPercent = 0; // 缓存记录的bufferPercent;

    private String definition = "";

    private long startPosition = 0;

    private long lastPlayPosition = 0;

    private long currentPosition = 0;

    private long duration = 0;

    private int formatType = 0;

    // 上一次的视频编码类型，-1表示未知
    private int lastVideoEncType = -1;

    private boolean resetDecoderOnDefSwitch = TVKMediaPlayerConfig.PlayerConfig.reset_decoder_on_def_switch.getValue();

    private boolean isAdWaiting = false;

    private String audioTrack = null;

    private String audioTrackCache = null;

    private int downloadType = 0;

    private int hevcLevel;

    private int playedTime = 0;

    private int adStatus = 0;

    private long preparingPosition = 0;

    @Override
    public int getDownloadSpeed(int flag) {
        // Returns 0 unless both the video info and the download manager exist and the matching
        // play id has been assigned.
        int value = 0;
        if (this.playerVideoInfo != null && this.playManager != null) {
            /* 直播点播区分 */
            if (1 == this.playerVideoInfo.getPlayType()) {
                if (livePlayId != -1) {
                    value = this.playManager.GetDownloadSpeed(livePlayId, flag);
                }
            } else {
                if (playId2 != -1) {
                    value = this.playManager.GetDownloadSpeed(playId2, flag);
                }
            }
        }
        return value;
    }

    @Override
    public long getDuration() {
        // A positive cached duration is returned at once; otherwise it is worked out again on each
        // call and cached, so a zero result is retried next time.
        long duration = 0;
        try {

            if (this.duration > 0) {
                duration = this.duration;
            } else {
                if (this.player != null) {
                    duration = this.player.getDurationMs();
                }

                if (duration <= 0) {
                    // When the player gives no duration in states 100004 to 100006, play types 2
                    // and 3 fall back to the server duration in seconds, for example 120 s becomes
                    // 120000 ms.
                    if ((netVideoInfo != null)
                            && (mgrState == 100005
                                    || mgrState == 100006
                                    || mgrState == 100004)) {
                        if (this.playerVideoInfo != null
                                && (2 == this.playerVideoInfo.getPlayType()
                                        || 3 == this.playerVideoInfo.getPlayType())) {
                            duration = netVideoInfo.getDuration() * 1000;
                        }
                    }
                }
                // With st 8 and a preview time set, the preview time replaces any other duration,
                // for example a preview of 360 s gives 360000 ms.
                if (netVideoInfo != null && netVideoInfo.getPrePlayTime() > 0
                        && 8 == netVideoInfo.getSt()) {
                    duration = netVideoInfo.getPrePlayTime() * 1000;
                }
            }

        } catch (Exception e) {
            Logger.e(logTag, e.toString());
        }
        this.duration = duration;
        return this.duration;

    }

    @Override
    public long getCurrentPosition() {
        long currentPos = 0;
        // Accurate-start mode and state 100012 report the cached position, which is never
        // negative, instead of asking the player.
        if (accurateStartEnabled || mgrState == 100012) {
            if (this.currentPosition >= 0) {
                currentPos = this.currentPosition;
            }
        } else {
            // While in state 100003 with a mid-roll ad in progress and no ad status, report the
            // position saved before preparing, so the UI does not jump back to the start position.
            if (mgrState == 100003
                    && adStatus == 0
                    && midAdState != 200001
                    && midAdState != 200006) {
                currentPos = preparingPosition;
            } else if (mgrState == 100001
                    || mgrState == 100002
                    || mgrState == 100003
                    || mgrState == 100004) {
                currentPos = startPosition;
            } else {
                if (this.player == null) {
                    Logger.e(logTag, "getCurrentPositionMs, mMediaPlayer == null");
                } else {
                    long currentPosTmp = 0;
                    try {
                        currentPosTmp = this.player.getCurrentPositionMs();
                    } catch (Exception e) {
                        Logger.e(logTag, e.toString());
                    }
                    // A negative reading from the player falls back to the last known play
                    // position rather than being passed to callers.
                    if (currentPosTmp < 0) {
                        currentPosTmp = lastPlayPosition;
                    }
                    currentPos = currentPosTmp;
                }
            }
        }
        return currentPos;
    }

    @Override
    public long getAdCurrentPosition() {

        // -1 means no ad is playing. A playing mid-roll ad takes precedence over a pre-roll ad;
        // the post-roll ad is asked only when the mid-roll ad is not playing.
        long adCurrentPostion = -1;

        if (preAdState == 200005 && this.adManager != null)
            adCurrentPostion = this.adManager.getAdCurrentPosition();

        if (midAdState == 200005) {
            if (this.midAd != null) {
                adCurrentPostion = this.midAd.getAdCurrentPosition();
            }
        } else if (postAdState == 200005 && this.postRollAdManager != null)
            adCurrentPostion = this.postRollAdManager.getAdCurrentPosition();

        return adCurrentPostion;
    }

    @Override
    public int getVideoWidth() {
        return (player == null) ? 0 : player.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return (player == null) ? 0 : player.getVideoHeight();
    }

    @Override
    public int getVideoRotation() {
        return (player == null) ? 0 : player.getVideoRotation();
    }

    @Override
    public long getPlayedTime() {
        if (this.playerVideoInfo != null && playedTime > 0) {
            return playedTime;
        } else {
            return 0;
        }
    }

    @Override
    public TVKNetVideoInfo getCurNetVideoInfo() {
        return netVideoInfo;
    }

    @Override
    public boolean isADRunning() {
        // Unlike isPlayingAD, a pre-roll ad counts here only when its state is 200005; a pause ad
        // counts when the ad manager reports state 4.
        return preAdState == 200005 || postAdState == 200005
                || midAdState == 200005
                || (adMgr != null && adMgr.getAdState(ITVKAdMgr.AdType.VIDEO_AD_TYPE_PAUSE) == 4);
    }

    @Override
    public boolean isPlayingAD() {
        // Any pre-roll state other than 200001 and 200006 counts, so a pre-roll ad that is still
        // loading or paused also counts as playing an ad.
        return ((preAdState != 200001 && preAdState != 200006)
                || postAdState == 200005
                || midAdState == 200005
                || (adMgr != null && adMgr.getAdState(ITVKAdMgr.AdType.VIDEO_AD_TYPE_PAUSE) == 4));
    }

    @Override
    public boolean isPlaying() {
        boolean isPlaying = true;
        try {
            // When an ad is active, the ad's playing state is returned and the main player is
            // never consulted.
            if (preAdState != 200001 && preAdState != 200006) {
                return adManager != null && adManager.isPlaying();
            }
            if (midAdState == 200005) {
                return midAd != null && midAd.isPlaying();
            }
            if (postAdState == 200005) {
                return postRollAdManager != null && postRollAdManager.isPlaying();
            }
        } catch (Throwable e) {
            Logger.printException(logTag, e);
        }

        // The main player is asked only in state 100006. Any other state, or an exception from the
        // player, gives false.
        if (mgrState == 100006) {
            isPlaying = false;
            try {
                isPlaying = player.isPlaying();
            } catch (Exception e) {
                Logger.e(logTag, e.toString());
            }
        } else {
            isPlaying = false;
        }

        return isPlaying;
    }

    @Override
    public boolean isPausing() {
        boolean isPausing = true;

        // A paused pre-roll or post-roll ad in state 200004 counts as pausing even when its
        // manager is not asked.
        if (preAdState == 200005) {
            if (adManager != null && adManager.isPausing())
                isPausing = true;
            else
                isPausing = false;
        } else if (preAdState == 200004) {
            isPausing = true;
        } else if (midAdState == 200005) {
            if (midAd != null && midAd.isPausing())
                isPausing = true;
            else
                isPausing = false;
        } else if (postAdState == 200005) {
            if (postRollAdManager != null && postRollAdManager.isPausing())
                isPausing = true;
            else
                isPausing = false;
        } else if (postAdState == 200004) {
            isPausing = true;
        } else {
            if (mgrState == 100006) {
                if (player != null && player.isPausing()) {
                    isPausing = true;
                } else {
                    isPausing = false;
                }
            } else {

                isPausing = false;
            }
        }

        return isPausing;
    }

    private boolean isPlayerPlaying() {
        boolean isPlaying = false;
        // Same check as the tail of isPlaying, but ignoring ads, so it reports only the main
        // player.
        if (mgrState == 100006) {
            try {
                isPlaying = player.isPlaying();
            } catch (Exception e) {
                Logger.printException(logTag, e);
            }

        }
        return isPlaying;
    }

    @Override
    public boolean isContinuePlaying() {
        // Seeking and state 100012 count as continuing playback, as does any ad manager that
        // reports it is continuing.
        boolean isContinuePlaying = mgrState == 100012 || isSeeking;

        if (adManager != null && adManager.isContinuePlaying())
            isContinuePlaying = true;
        else if (midAd != null && midAd.isContinuePlaying())
            isContinuePlaying = true;
        else if (postRollAdManager != null && postRollAdManager.isContinuePlaying())
            isContinuePlaying = true;

        return isContinuePlaying;

    }

    @Override
    public boolean isAdMidPagePresent() {
        // The first ad in state 200004 or 200005 answers; the general ad manager is asked only
        // when no pre-roll, mid-roll or post-roll ad is in those states.
        if ((preAdState == 200005 || preAdState == 200004) && adManager != null) {
            return adManager.isAdMidPagePresent();
        } else if ((midAdState == 200005 || midAdState == 200004) && midAd != null) {
            return midAd.isAdMidPagePresent();
        } else if ((postAdState == 200005 || postAdState == 200004) && postRollAdManager != null) {
            return postRollAdManager.isAdMidPagePresent();
        } else {
            if (adMgr != null)
                return adMgr.isAdMidPagePresent();
        }
        return false;
    }

    @Override
    public void removeAdMidPagePresent() {
        if (preAdState == 200005 && adManager != null) {
            adManager.removeAdMidPagePresent();
        } else if (midAdState == 200005 && midAd != null) {
            midAd.removeAdMidPagePresent();
        } else if (postAdState == 200005 && postRollAdManager != null) {
            postRollAdManager.removeAdMidPagePresent();
        } else {
            if (adMgr != null)
                adMgr.removeAdMidPagePresent();
        }
    }

    @Override
    public boolean isNeedPlayPostRollAd() {
        // States 200003 to 200005 mean a post-roll ad is still pending or in progress.
        return (postAdState == 200003 || postAdState == 200004
                || postAdState == 200005);
    }

    @Override
    public int getBufferPercent() {

        // In accurate-start mode the last computed value is returned without touching the player
        // or the download proxy.
        if (accurateStartEnabled) {
            return cachedBufferPercent;
        } else {
            int percentBuffered = 100;

            // No buffering exists before preparation finishes or in state 100007, so 0 is
            // reported.
            if (mgrState == 100001
                    || mgrState == 100002
                    || mgrState == 100003
                    || mgrState == 100004
                    || mgrState == 100007) {
                percentBuffered = 0;
                cachedBufferPercent = percentBuffered;
            } else {
                // Type 4 keeps the default of 100 while also caching it. This branch calls
                // playerVideoInfo without a null check.
                if (4 == playerVideoInfo.getPlayType()) {
                    cachedBufferPercent = 100;
                } else if (1 == playerVideoInfo.getPlayType()
                        || 5 == playerVideoInfo.getPlayType()) {
                    if (player == null) {
                        percentBuffered = 0;
                        cachedBufferPercent = percentBuffered;
                    } else {
                        percentBuffered = player.getBufferPercent();
                        cachedBufferPercent = percentBuffered;
                    }
                } else {
                    // Download type 3 and live types 1 and 5 use the player's own buffer figure;
                    // other types compute it from the proxy's byte offsets.
                    if ((playManager != null) && (playManager.getDWType() == 3)) {
                        if (player == null) {
                            percentBuffered = 0;
                            cachedBufferPercent = percentBuffered;
                        } else {
                            percentBuffered = player.getBufferPercent();
                            cachedBufferPercent = percentBuffered;
                        }
                    } else {
                        long currentOffset = 0;
                        long totalOffset = 0;
                        if (playManager != null) {
                            currentOffset = playManager.getCurrentOffset(playId2);
                            totalOffset = playManager.getTotalOffset(playId2);
                        }

                        // A total of zero or less cannot be divided by, so 0 is reported and the
                        // offsets are logged.
                        if (totalOffset <= 0) {
                            percentBuffered = 0;
                            cachedBufferPercent = percentBuffered;
                            Logger.e(logTag,
                                    "getBufferPercent, error, current: " + currentOffset + " total:" + totalOffset);
                            return percentBuffered;
                        } else {
                            // 100L keeps the multiplication in long arithmetic. For example, 30 MB
                            // read of 120 MB gives 25.
                            percentBuffered = (int) (100L * currentOffset / totalOffset);
                        }

                        // Values outside 0 to 100, such as a current offset beyond the total, are
                        // reported as 0.
                        if (percentBuffered < 0 || percentBuffered > 100) {
                            percentBuffered = 0;
                            cachedBufferPercent = percentBuffered;

                        } else {

                            cachedBufferPercent = percentBuffered;
                        }
                    }
                }
            }

            return percentBuffered;
        }

    }

    @Override
    public int getSecondBufferPercent() {
        try {
            if (player != null) {
                return player.getPlayerBufferingPayload();
            }
        } catch (Exception e) {
            Logger.printException(logTag, e);
        }
        return 0;
    }

    @Override
    public void setOnPreAdListener(ITVKMediaPlayer.OnPreAdListener listener) {
        // playerListener is not null-checked here, unlike in setOnAdCustomCommandListener.
        playerListener.setOnPreAdListener(listener);
    }

    @Override
    public void setOnMidAdListener(ITVKMediaPlayer.OnMidAdListener listener) {
        playerListener.setOnMidAdListener(listener);
    }

    @Override
    public void setOnPostRollAdListener(ITVKMediaPlayer.OnPostRollAdListener listener) {
        playerListener.setOnPostRollAdListener(listener);
    }

    @Override
    public void setOnVideoPreparingListener(ITVKMediaPlayer.OnVideoPreparingListener listener) {
        playerListener.setOnVideoPreparingListener(listener);
    }

    @Override
    public void setOnVideoPreparedListener(ITVKMediaPlayer.OnVideoPreparedListener listener) {
        playerListener.setOnVideoPreparedListener(listener);
    }

    @Override
    public void setOnCompletionListener(ITVKMediaPlayer.OnCompletionListener listener) {
        playerListener.setOnCompletionListener(listener);
    }

    @Override
    public void setOnLoopbackChangedListener(ITVKMediaPlayer.OnLoopBackChangedListener listener) {
        playerListener.setOnLoopbackChangedListener(listener);
    }

    @Override
    public void setOnPermissionTimeoutListener(ITVKMediaPlayer.OnPermissionTimeoutListener listener) {
        playerListener.setOnPermissionTimeoutListener(listener);
    }

    @Override
    public void setOnSeekCompleteListener(ITVKMediaPlayer.OnSeekCompleteListener listener) {
        playerListener.setOnSeekCompleteListener(listener);
    }

    @Override
    public void setOnErrorListener(ITVKMediaPlayer.OnErrorListener listener) {
        playerListener.setOnErrorListener(listener);
    }

    @Override
    public void setOnInfoListener(ITVKMediaPlayer.OnInfoListener listener) {
        playerListener.setOnInfoListener(listener);
    }

    @Override
    public void setOnCaptureImageListener(ITVKMediaPlayer.OnCaptureImageListener listener) {
        playerListener.setOnCaptureImageListener(listener);
    }

    @Override
    public void setOnNetVideoInfoListener(ITVKMediaPlayer.OnNetVideoInfoListener listener) {
        playerListener.setOnNetVideoInfoListener(listener);
    }

    @Override
    public void setOnAdClickedListener(ITVKMediaPlayer.OnAdClickedListener listener) {
        playerListener.setOnAdClickedListener(listener);
    }

    @Override
    public void setOnAdCustomCommandListener(ITVKMediaPlayer.OnAdCustomCommandListener listener) {
        if (playerListener != null) {
            playerListener.setOnAdCustomCommandListener(listener);
        }
    }

    @Override
    public void setOnLogoPositionListener(ITVKMediaPlayer.OnLogoPositionListener listener) {
        playerListener.setOnLogoPositionListener(listener);
    }

    @Override
    public void setOnScrollAdListener(ITVKMediaPlayer.OnScrollAdListener listener) {
        playerListener.setOnScrollAdListener(listener);
    }

    @Override
    public void setOnVideoSizeChangedListener(ITVKMediaPlayer.OnVideoSizeChangedListener listener) {
        playerListener.setOnVideoSizeChangedListener(listener);
    }

    @Override
    public void setOnVideoOutputFrameListener(ITVKMediaPlayer.OnVideoOutputFrameListener listener) {
        playerListener.setOnVideoOutputFrameListener(listener);
    }

    @Override
    public void setOnAudioPcmDataListener(ITVKMediaPlayer.onAudioPcmDataListener listener) {
        playerListener.setOnAudioPcmDataListener(listener);
    }

    /**
     * 真正播放视频
     * 
     * @param isAdWaiting 为false时先回调onVideoPreparing，并保存到成员变量
     */
    private synchronized void playVideoAfterAd(boolean isAdWaiting) {
        // State 100008 is an error state, so nothing is replayed.
        if (100008 == mgrState) {
            Logger.e(logTag, "PlayVideoAfterAd, error state, on error");
        } else {

            // If the video finished preparing while the ad played, onVideoPrepared is forwarded
            // now; if it is still preparing, only onVideoPreparing is sent.
            if (100005 == mgrState) {
                Logger.i(logTag, "PlayVideoAfterAd, video has prepared, so send to UI");
                if (playerListener != null) {
                    playerListener.onVideoPrepared(this);
                }

            } else if (100004 == mgrState) {
                Logger.i(logTag, "PlayVideoAfterAd, video preparing, just wait");
                if (playerListener != null) {
                    playerListener.onVideoPreparing(this);
                }

            }
            Logger.i(logTag, "PlayVideoAfterAd, mgrState: " + mgrState + ", preAdState: " + preAdState);

            // Only state 100003 starts fetching or opening the video. The source is chosen by play
            // type: 1 is live, 4 and 5 play a URL directly, and the rest use the video info.
            if (mgrState == 100003) {
                if (playerListener != null && !isAdWaiting) {
                    playerListener.onVideoPreparing(this);
                }
                // The flag is stored so that later steps know whether onVideoPreparing has already
                // been sent.
                this.isAdWaiting = isAdWaiting;

                if (playerVideoInfo.getPlayType() == 1) {
                    onLiveVideoCgiRet(liveVideoInfo);
                } else if (playerVideoInfo.getPlayType() == 4 ||
                        playerVideoInfo.getPlayType() == 5) {
                    playVideoWithUrl();

                } else {
                    onGetVideoInfoRet(videoInfo);
                }

            } else {
                Logger.e(logTag, "PlayVideoAfterAd, error state, mgrState: " + mgrState);
            }
        }
    }

    /**
     * 处理获取到切换音频的数据
     * 
     * @param result
     * @param vodPlayInfo
     */
    private void handleSwitchAudioTrackInfo(int result, TVKNetVideoInfo vodPlayInfo) {
        if (vodPlayInfo == null) {
            Logger.e(logTag, "handleOnPlayInfoDataForSwitchDef,data is null");
            return;
        }
        int errorcode = 0;
        Logger.i(logTag, "handleOnPlayInfoDataForSwitchAudioTrack(), start switch audio ");
        // 根据需要切换到的音轨类型，获取到切换音轨的信息

        if (vodPlayInfo.getCurAudioTrack() != null
                && vodPlayInfo.getCurAudioTrack().getAudioTrack().equals(audioTrack)
                && !TextUtils.isEmpty(vodPlayInfo.getCurAudioTrack().getAudioPlayUrl())) {
            switchAudioTrackUrl(audioTrack, vodPlayInfo.getCurAudioTrack());

        } else {
            Logger.e(logTag, "handleOnPlayInfoDataForSwitchAudioTrack, audio url is null ");

            // 回调出错信息
            if (playerListener != null) {
                playerListener.onInfo(MediaPlayerManager.this, 61,
                        errorcode);
            }

            // On failure the requested track is put back to the previously cached track.
            audioTrack = audioTrackCache;
        }
    }

    /**
     * 处理切换清晰度时获取到的视频信息
     * 
     * @param result
     * @param vodPlayInfo2
     */
    private void handleSwitchDefInfo(int result, TVKVideoInfo vodPlayInfo2) {
        String url = null;
        String capUrl = null;
        String[] urlBack = null;
        int errorcode = 0; // 与UI对外统一，对于播放器内部错误返回0;
        TVKVideoInfo vodInfo = vodPlayInfo2;
        if (vodInfo == null) {
            Logger.e(logTag, "handleOnPlayInfoDataForSwitchDef,data is null");
            return;
        } else {

            // This step runs only with the new definition switch enabled and the config reset
            // turned off. The decoder is then reset only when the codec changes or the previous
            // codec is unknown.
            if (TVKMediaPlayerConfig.PlayerConfig.is_use_new_def_switch.getValue()
                    && !TVKMediaPlayerConfig.PlayerConfig.reset_decoder_on_def_switch.getValue()) {
                int curEnc = 0;// 'H264:1，H265:2'
                if (vodInfo.isHevc()) {
                    curEnc = TVK_ENC_TYPE_HEVC;
                } else {
                    curEnc = TVK_ENC_TYPE_H264;
                }

                Logger.i(logTag,
                        "handleOnPlayInfoData, Lastest video enc:" + lastVideoEncType + ", current video enc:" + curEnc);

                // 编码类型变化或未知时，切换清晰度需要重置解码器
                resetDecoderOnDefSwitch = true;
                if (lastVideoEncType != -1 && curEnc == lastVideoEncType)
                    resetDecoderOnDefSwitch = false;

                if (player != null) {
                    // Extra parameter 73 tells the player whether to reset its decoder: 1 means
                    // reset, 0 means keep it.
                    player.setExtraParameters(73,
                            resetDecoderOnDefSwitch ? 1 : 0, 0, 0);
                }
            }

            if (playerListener != null) {
                // This uses the videoInfo field rather than the incoming vodInfo, so the duration
                // reported is that of the current video, which may be null.
                playerListener.onInfo(MediaPlayerManager.this, 26, videoInfo.getDuration());
            }

            dispatchEvent(0, 0, 0, "", vodPlayInfo2);
            dispatchEvent(202, 0, 0, "",
                    new ParamBuilder()
                            .put("effect_type", String.valueOf(EffectChecker.hasEffect(vodPlayInfo2) ? 4 : 0))
                            .put("getvinfoetime", System.currentTimeMillis())
                            .put("hevclv", hevcLevel).build());

            // Only download types 8 and 3 can switch definition in place through proxy URLs. Any
            // other type reports info 44, or 68 when downloadType is 1, and falls back to adaptive
            // mode or a full definition switch.
            if ((8 == vodInfo.getDownloadType())
                    || (3 == vodInfo.getDownloadType())) {
                int format = TVKPlayerStrategy.getServerPreferredFormat(vodInfo);
                Logger.i(logTag,
                        String.format("handleOnPlayInfoDataForSwitchDef(playId=%d) format=(Svr=%s)", playId,
                                formatHelper.getFormatString(2, format)));

                formatType = format;
                updateHdrEffect(vodInfo, 10002);

                Logger.i(logTag,
                        "handleOnPlayInfoDataForSwitchDef(), start prepared download, mIsPreparedDownload: "
                                + this.isPreparedDownload);

                // The switch info is stored before the URLs are built, so it is kept even if the
                // URL turns out to be empty.
                this.switchVideoInfo = vodInfo;
                Logger.i(logTag, "handleOnPlayInfoDataForSwitchDef, The final streaming format: " +
                        formatHelper.getFormatString(2, formatType));

                if (playManager != null) {
                    boolean isOnline = "true".equalsIgnoreCase(
                            playerVideoInfo.getConfigMapValue("isForceOnline", ""));
                    url = playManager.buildPlayURLMP4(playId, isOnline);
                    capUrl = playManager.buildCaptureImageURLMP4(playId, false);
                    urlBack = playManager.buildPlayURLMP4Back(playId);
                } else {
                    Logger.e(logTag, "download proxy is null");
                }

                // 回调NetVideoInfo
                if (playerListener != null) {
                    playerListener.onNetVideoInfo(MediaPlayerManager.this, vodInfo);
                }
                try {
                    // With no play URL the switch stops here, after onNetVideoInfo has already
                    // been sent, and the previous URLs stay in place.
                    if (TextUtils.isEmpty(url)) {
                        Logger.e(logTag, "handleOnPlayInfoDataForSwitchDef, url is null");
                        return;
                    }
                    playUrl = url;
                    backupUrls = urlBack;
                    // When no capture URL is available, the play URL is also used for image
                    // capture.
                    if (TextUtils.isEmpty(capUrl))
                        captureUrl = playUrl;
                    else
                        captureUrl = capUrl;

                    if (player != null) {
                        Logger.i(logTag, "handleOnPlayInfoDataForSwitchDef, url" + url);

                        player.switchDefForURL(playUrl, urlBack);
                    }

                } catch (TVKInternException e) {
                    Logger.printException(logTag, e);
                    Logger.e(logTag, "handleOnPlayInfoDataForSwitchDef,open error: " + e.toString());
                } catch (Exception e) {
                    Logger.printException(logTag, e);
                    Logger.e(logTag, "handleOnPlayInfoDataForSwitchDef,open error: " + e.toString());
                }

            } else {
                Logger.e(logTag, "handleOnPlayInfoDataForSwitchDef,dl type error: " + vodInfo.getDownloadType());
                if (playerListener != null) {

                    int detail = 44;

                    if (downloadType == 1) {
                        detail = 68;
                    }

                    playerListener.onInfo(MediaPlayerManager.this, detail,
                            errorcode);

                }

                if (downloadType == 1) {
                    applySelfAdaptive();
                } else {
                    switchDefinitionCore(userInfo, playerVideoInfo, definition, true, 0, 0);
                }
                return;
            }
        }
    }
}
