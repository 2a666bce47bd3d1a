package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamBuilder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.PlayerThreadHolder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.TVKLogUtils;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.TVKLiveVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdBreak;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdItem;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdManager2;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PauseAdManager;
import java.util.List;

@SuppressLint({"HandlerLeak"})
public class MediaPlayerManager implements ITVKMediaPlayer {
    private TVKLiveVideoInfo liveVideoInfo;
    private ITVKPlayerBase player;
    private PlayerThreadHolder headsetMonitor;
    private AdManager2 adManager2;
    private AdBreak midAd;
    private PauseAdManager adController;
    private String logTag = "MediaPlayerMgr[TVKMediaPlayerManager.java]";
    private int preAdState = 200001;
    private int postAdState = 200001;
    private int midAdState = 200001;
    private int lastMidAdState = 200001;
    private List<AdItem> adItems2 = null;
    private long startTime = 0L;
    private long lastProgressTime = 0L;
    private int mgrState = 100001;
    private boolean adSkipped = false;
    private boolean accurateStartEnabled = false;
    private boolean isSeeking = false;
    private volatile int mgrStateBeforeSwitchPlayer = 100001;
    private ITVKPlayerBase.PlayerState playerStateBeforeSwitchPlayer = ITVKPlayerBase.PlayerState.IDLE;
    private TVKNetVideoInfo netVideoInfo = null;
    private TVKPlayerVideoInfo playerVideoInfo = null;
    private int playId = -1;
    private ITVKPlayManager playManager = null;
    private int bufferingCount = 0;
    private String definition = "";
    private long duration = 0L;
    private int videoHeight = -1;
    private int videoWidth = -1;
    private String currentTrackName = "";
    private int formatType = 0;
    private int seekPosition = -1;
    private boolean isPlayerInit = false;
    private long openStartTime = 0L;
    private int playerType = 1;
    private boolean isLoadingReported = false;
    private boolean isSwitchPlayer = false;
    private boolean isInnerSwitchDef = false;
    private boolean hasPrePlayRetried = false;
    private boolean isInnerSwitchNotified = false;
    private Context context;
    private PlayerListener playerListener;
    private TVKPlayerVideoView videoView;

    // Acts only while the manager is in state 100004; a prepare in any other state is logged and
    // dropped. The method is synchronized, so the state check and the updates that follow run as
    // one step.
    private synchronized void handlePrepared(Message message) {
        if (this.mgrState != 100004) {
            TVKLogUtils.e(this.logTag, "onPrepared, state error: " + this.mgrState);
        } else {
            this.isSeeking = false;
            this.mgrState = 100005;
            if (this.player != null) {
                this.videoWidth = this.player.getVideoWidth();
                this.videoHeight = this.player.getVideoHeight();
            }

            if (this.duration == 0L && this.player != null) {
                this.getDuration();
            }

            this.updateVideoInfoOnPrepared();
            // The track dump is read only once per play: once currentTrackName is non-empty it is
            // kept, so b2 stays false on later prepares such as after a switch.
            boolean z = this.player != null && TextUtils.isEmpty(this.currentTrackName);
            // true when the stream carries a Dolby (AC3/EAC3) audio track
            boolean b2 = false;
            if (z) {
                this.currentTrackName = this.player.getStreamDumpInfo();
                if (!TextUtils.isEmpty(this.currentTrackName)) {
                    if (this.currentTrackName.contains("AudioCodec=ac3") || this.currentTrackName.contains("AudioCodec=AC3") || this.currentTrackName.contains("AudioCodec=EAC3") || this.currentTrackName.contains("AudioCodec=eac3")) {
                        b2 = true;
                    }
                }
            }

            if (null != this.player && null != this.headsetMonitor) {
                boolean b3 = this.headsetMonitor.isWiredHeadsetPlugged();
                boolean b4 = this.headsetMonitor.isBluetoothHeadsetPlugged();
                TVKLogUtils.w(this.logTag, "onPrepared, wire headset plugged ? " + b3);
                TVKLogUtils.w(this.logTag, "onPrepared, bluetooth headset plugged ? " + b4);
                this.player.setHeadPhonePlug(0, this.headsetMonitor.isWiredHeadsetPlugged());
                this.player.setHeadPhonePlug(1, this.headsetMonitor.isBluetoothHeadsetPlugged());
            }

            // A seek position stored before preparation is applied only for player type 2, then
            // reset to -1 so it is not applied again on a later prepare.
            if (this.player != null && this.seekPosition >= 0 && 2 == this.playerType) {
                TVKLogUtils.i(this.logTag, "onPrepared, seekWhenPrepared = " + this.seekPosition);

                try {
                    this.player.seekTo(this.seekPosition, 2);
                } catch (Exception ex1) {
                    TVKLogUtils.w(this.logTag, "onPrepared, seekTo : " + ex1.toString());
                }

                this.seekPosition = -1;
            }

            TVKLogUtils.i(this.logTag, "onPrepared, mIsInnerSwitchDef : " + this.isInnerSwitchDef + ", mIsSwitchPlayer" + this.isSwitchPlayer);
            // Two paths follow. A first prepare reports loading and notifies the listener. A
            // prepare caused by a player switch or an inner definition switch restores the state
            // held before the switch.
            if (!this.isSwitchPlayer && !this.isInnerSwitchDef) {
                if (this.playId > 0) {
                    this.dispatchEvent(14, 0, 0, "", this.playManager == null ? null : this.playManager.getCurrentPlayCDNURL(this.playId));
                }

                // Loading is reported once per open and only when accurate start is off;
                // openStartTime marks the time later measurements count from.
                if (!this.accurateStartEnabled && !this.isLoadingReported) {
                    long l1 = this.player != null ? this.player.getOpenFileTimeMs() : 0L;
                    this.reportEvent(this.playManager, this.playId, 102, (new ParamBuilder()).put("readheadertime", String.valueOf(l1)).put("videoloadingetime", System.currentTimeMillis()).put("duration", this.getDuration()).build());
                    this.openStartTime = SystemClock.elapsedRealtime();
                }

                // Video preparation is not announced while a pre-roll ad is active; only the
                // 200001 and 200006 ad states let onVideoPrepared through.
                if (this.preAdState != 200001 && this.preAdState != 200006) {
                    TVKLogUtils.i(this.logTag, "PLAYER_PREPARED, pre ad is playing, so wait, state: " + this.preAdState);
                } else if (this.accurateStartEnabled && (this.lastMidAdState == 200005 || this.midAdState == 200005)) {
                    TVKLogUtils.i(this.logTag, "PLAYER_PREPARED, mid ad is playing, so wait, midad state: " + this.midAdState);
                } else if (this.accurateStartEnabled && this.midAd != null && this.lastProgressTime <= 0L && (this.lastMidAdState == 200004 || this.midAdState == 200004)) {
                    TVKLogUtils.i(this.logTag, "PLAYER_PREPARED, mid ad is playing, so wait, midad state: " + this.midAdState);
                    if (this.playerListener != null) {
                        this.playerListener.onMidAdEndCountdown(this, this.midAd.getCountdown());
                    }
                } else if (this.playerListener != null) {
                    // If the surface does not exist yet, isPlayerInit records the pending prepare
                    // so it can be delivered once the surface is created; calling onVideoPrepared
                    // now would give the listener a player with nothing to render to.
                    if (this.videoView != null && !this.videoView.isSurfaceReady()) {
                        this.isPlayerInit = true;
                        TVKLogUtils.w(this.logTag, "PLAYER_PREPARED, surface have not create, wait surface create");
                    } else {
                        this.playerListener.onVideoPrepared(this);
                    }
                }
            } else {
                // The definition-switch notice (41) goes out at most once; isInnerSwitchNotified
                // suppresses a duplicate and is cleared right after.
                if (this.isInnerSwitchDef && null != this.playerListener && !this.isInnerSwitchNotified) {
                    this.playerListener.onInfo(this, 41, this.definition);
                } else if (this.isSwitchPlayer && null != this.playerListener) {
                    this.playerListener.onInfo(this, 47, this.definition);
                }

                this.isInnerSwitchNotified = false;
                if (null != this.playerListener) {
                    this.playerListener.onInfo(this, 22, (Object)null);
                }

                // Both switch flags are cleared before resuming, so a later prepare takes the
                // first-prepare path unless a new switch sets them again.
                this.isSwitchPlayer = false;
                this.isInnerSwitchDef = false;
                TVKLogUtils.i(this.logTag, "onPrepared, mMgrStateBeforeSwitchPlayer : " + this.mgrStateBeforeSwitchPlayer + ", mPlayerStateBeforeSwitchPlayer" + this.playerStateBeforeSwitchPlayer);
                // A switch made while playing resumes playback by itself unless the old player was
                // paused or paused mid-seek; a paused switch stays at the prepared state and waits
                // for the caller.
                if (this.mgrStateBeforeSwitchPlayer == 100006) {
                    if (this.playerStateBeforeSwitchPlayer != ITVKPlayerBase.PlayerState.PAUSED && this.playerStateBeforeSwitchPlayer != ITVKPlayerBase.PlayerState.PAUSED_SEEKING) {
                        TVKLogUtils.i(this.logTag, "switch onPrepared, last state is running");

                        try {
                            if (this.player == null) {
                                TVKLogUtils.e(this.logTag, "PLAYER_PREPARED, switchpalyer, pointer is null");
                                // Returns from inside the synchronized handler without reaching
                                // the 801 report at the end of the method.
                                return;
                            }

                            TVKLogUtils.i(this.logTag, "PLAYER_PREPARED, switchpalyer, start auto");
                            this.dispatchEvent(6800, this.player != null ? this.player.getVideoWidth() : 0, this.player != null ? this.player.getVideoHeight() : 0, "", (new ParamBuilder()).put("playstatus", this.bufferingCount).buildParams());
                            this.mgrState = 100006;
                            // The render surface is handed to the new player before start, since
                            // the replaced player owned the previous binding.
                            this.player.updateRenderSurface(this.videoView);
                            this.player.start();
                        } catch (Exception ex2) {
                            TVKLogUtils.w(this.logTag, "StartVideo, Exception happened: " + ex2.toString());
                            TVKLogUtils.printException(this.logTag, (Throwable)ex2);
                        }
                    } else {
                        TVKLogUtils.i(this.logTag, "switch onPrepared, last state is pause");
                        this.mgrState = 100005;
                    }
                } else if (this.mgrStateBeforeSwitchPlayer == 100005) {
                    TVKLogUtils.i(this.logTag, "switch onPrepared, last state is prepared");
                    if (null != this.playerListener) {
                        this.playerListener.onVideoPrepared(this);
                    }
                } else if (this.mgrStateBeforeSwitchPlayer == 100004 || this.mgrStateBeforeSwitchPlayer == 100002 || this.mgrStateBeforeSwitchPlayer == 100003) {
                    TVKLogUtils.i(this.logTag, "switch onPrepared, last state is preparing");
                    if (this.playId > 0) {
                        this.dispatchEvent(14, 0, 0, "", this.playManager == null ? null : this.playManager.getCurrentPlayCDNURL(this.playId));
                    }

                    if (!this.accurateStartEnabled && !this.isLoadingReported) {
                        ParamBuilder paramBuilder = new ParamBuilder();
                        boolean z2 = this.videoView != null && this.videoView.getCurrentRenderType() == 1;
                        if (this.liveVideoInfo != null) {
                            paramBuilder.put("encformat", this.liveVideoInfo.isHevc() ? 1 : 0);
                        }

                        String s1 = this.player == null ? "0" : String.valueOf(this.player.getOpenFileTimeMs());
                        this.reportEvent(this.playManager, this.playId, 102, paramBuilder.put("readheadertime", s1).put("vr", z2).put("dolby", b2).put("videoloadingetime", System.currentTimeMillis()).put("duration", this.getDuration()).build());
                        this.openStartTime = SystemClock.elapsedRealtime();
                    }

                    if (this.preAdState != 200001 && this.preAdState != 200006) {
                        TVKLogUtils.i(this.logTag, "PLAYER_PREPARED, ad is playing, so wait");
                    } else if (this.playerListener != null) {
                        if (this.videoView != null && !this.videoView.isSurfaceReady()) {
                            this.isPlayerInit = true;
                            TVKLogUtils.w(this.logTag, "PLAYER_PREPARED, switch player, surface not ready:, wait surface create");
                        } else {
                            this.playerListener.onVideoPrepared(this);
                        }
                    }
                } else if (this.mgrStateBeforeSwitchPlayer == 100012) {
                    // Resuming after a stop that can continue is announced only when no pre, mid
                    // or post ad is active.
                    if ((this.midAdState == 200001 || this.midAdState == 200006) && (this.preAdState == 200001 || this.preAdState == 200006) && (this.postAdState == 200001 || this.postAdState == 200006)) {
                        TVKLogUtils.i(this.logTag, "PLAYER_PREPARED, last state is STATE_STOPPED_CAN_CONTINUE");
                        if (this.playerListener != null) {
                            this.playerListener.onVideoPrepared(this);
                        }
                    }
                } else {
                    TVKLogUtils.i(this.logTag, "PLAYER_PREPARED, must something is wrong, mMgrStateBeforeSwitchPlayer = " + this.mgrStateBeforeSwitchPlayer);
                }
            }

            // The 801 report runs after either path and logs the position in whole seconds, for
            // example 95400 ms becomes 95.
            if (this.isLoadingReported) {
                this.reportEvent(this.playManager, this.playId, 801, (new ParamBuilder()).put("switchdefpetime", this.getCurrentPosition() / 1000L).put("seconfbufferetime", System.currentTimeMillis()).build());
            }

        }
    }

    private void handleComplete(Message message) {
        int st;
        // Completion is ignored in the idle, stopped-can-continue and already-completed states, so
        // a repeated complete event does not run the teardown twice.
        if (this.mgrState != 100001 && this.mgrState != 100012 && this.mgrState != 100007) {
            // a looping play must not complete: retry it with a (possibly different) player
            if (this.playerVideoInfo != null && 8 == this.playerVideoInfo.getPlayType()) {
                if (!TVKPlayerStrategy.isSelfPlayerAvailable(this.context)) {
                    this.playerType = 1;
                } else {
                    // A forced player type from the config map (1, 2 or 3) takes priority. Without
                    // one, the player toggles between system (1) and self (2) only where config
                    // and device support allow it.
                    st = ParseUtils.parseInt(this.playerVideoInfo.getConfigMapValue("player_forcetype", String.valueOf(0)), 0);
                    if (1 == st) {
                        this.playerType = 1;
                    } else if (2 == st) {
                        this.playerType = 2;
                    } else if (3 == st) {
                        this.playerType = 3;
                    } else if (1 == this.playerType && TVKPlayerStrategy.isSelfPlayerAvailable(this.context) && TVKMediaPlayerConfig.PlayerConfig.is_allow_system_2_self.getValue() && !TVKMediaPlayerConfig.PlayerConfig.is_allow_switch_2_soft_in_ffmpeg.getValue() && TVKPlayerStrategy.isMediaCodecSupported()) {
                        this.playerType = 2;
                    } else if (2 == this.playerType && TVKMediaPlayerConfig.PlayerConfig.is_allow_self_2_system.getValue() && TVKPlayerStrategy.isFormatSupported(1, this.formatType)) {
                        this.playerType = 1;
                    }
                }

                TVKLogUtils.e(this.logTag, "handleComplete,loop cann't been completed, switch player retry: " + this.playerType);
                this.isSwitchPlayer = true;
                // Only raise the remembered pre-switch state, never lower it: a complete that
                // arrives during a switch must not overwrite the farther-along state that
                // handlePrepared resumes from after the new player is ready.
                if (this.mgrStateBeforeSwitchPlayer < this.mgrState) {
                    this.mgrStateBeforeSwitchPlayer = this.mgrState;
                }

                // Reopens from position 0 because the loop restarts from the beginning.
                this.openPlayerWithPosition(this.playerType, 0L);
            } else {
                // The state is set to completed before stopping the download session. An event
                // that re-enters now fails the state check above.
                this.mgrState = 100007;
                ParamBuilder paramBuilder = new ParamBuilder();
                EffectChecker.check(this.playManager, this.playId, paramBuilder.build());

                try {
                    if (this.playId > 0 && this.playManager != null) {
                        TVKLogUtils.i(this.logTag, "handleComplete,FacadeFactory.getFacade().stopPlay(mPlayID=" + this.playId);
                        this.playManager.stopPlay(this.playId);
                        // playId is set to 0, not -1. Later checks test playId > 0, so a stopped
                        // session is never stopped or reported again.
                        this.playId = 0;
                    }
                } catch (Exception ex1) {
                    TVKLogUtils.printException(this.logTag, (Throwable)ex1);
                }

                this.dispatchEvent(113, 0, 0, "", paramBuilder.put("currentposition", this.getCurrentPosition()).buildParams());
                // Playback state is reset before post-roll ad handling, so the ad starts from a
                // finished video.
                this.resetPlayState();

                try {
                    if (this.adManager2 != null) {
                        this.adManager2.onVideoComplete();
                    }

                    if (this.adManager2 != null && this.adManager2.hasAd()) {
                        try {
                            // A post-roll ad that has already loaded (200004) is started at once.
                            // Otherwise loading begins and the listener is told the ad is
                            // preparing; completion then waits on the ad.
                            if (200004 == this.postAdState) {
                                this.adManager2.startAd();
                                this.postAdState = 200005;
                                if (null != this.playerListener && this.playerListener.hasPostrollAdPreparedListener()) {
                                    this.playerListener.onPostrollAdPrepared(this, this.adManager2.getAdDuration());
                                    this.dispatchEvent(510, 0, 0, "", null);
                                }
                            } else {
                                this.postAdState = 200003;
                                if (null != this.playerListener) {
                                    this.playerListener.onPostrollAdPreparing(this);
                                }

                                this.adManager2.loadAd();
                            }
                        } catch (Throwable ex2) {
                            TVKLogUtils.printException(this.logTag, ex2);
                            this.resetDefault();
                            if (null != this.playerListener) {
                                this.playerListener.onCompletion(this);
                            }
                        }
                    } else {
                        try {
                            if (this.adManager2 != null) {
                                this.adManager2.release();
                            }

                            long l1 = 0L;
                            int n1 = 2;
                            int n2 = 0;
                            if (this.netVideoInfo != null) {
                                l1 = this.netVideoInfo.getPrePlayTime();
                                n1 = this.netVideoInfo.getSt();
                                n2 = this.netVideoInfo.getExem();
                            }

                            // A video whose pre-play time has run out is reported as a permission
                            // timeout rather than a normal completion when a listener for that is
                            // set. This applies only to play type 1.
                            if (l1 > 0L && this.playerVideoInfo != null && this.playerVideoInfo.getPlayType() == 1) {
                                if (null != this.playerListener) {
                                    // hasPrePlayRetried is cleared so a later play can try the
                                    // pre-play retry again.
                                    this.hasPrePlayRetried = false;
                                    this.resetDefault();
                                    if (this.playerListener.hasPermissionTimeoutListener()) {
                                        this.playerListener.onPermissionTimeout(this);
                                    } else {
                                        TVKLogUtils.i(this.logTag, "In Play limited!mOnPermissionTimeoutListener is null!" + this.playId);
                                        this.playerListener.onCompletion(this);
                                    }
                                }
                            } else if ((8 == n1 || n2 > 0) && this.playerVideoInfo != null && (this.playerVideoInfo.getPlayType() == 2 || this.playerVideoInfo.getPlayType() == 3)) {
                                if (null != this.playerListener) {
                                    this.hasPrePlayRetried = false;
                                    this.resetDefault();
                                    if (this.playerListener.hasPermissionTimeoutListener()) {
                                        this.playerListener.onPermissionTimeout(this);
                                    } else {
                                        TVKLogUtils.i(this.logTag, "In Play limited!mOnPermissionTimeoutListener is null!" + this.playId);
                                        this.playerListener.onCompletion(this);
                                    }
                                }
                            } else {
                                this.resetDefault();
                                if (null != this.playerListener) {
                                    this.playerListener.onCompletion(this);
                                }
                            }
                        } catch (Throwable ex3) {
                            TVKLogUtils.printException(this.logTag, ex3);
                        }
                    }
                } catch (Exception ex4) {
                    TVKLogUtils.printException(this.logTag, (Throwable)ex4);
                }
            }

        } else {
            TVKLogUtils.e(this.logTag, "handleComplete, state error: " + this.mgrState);
        }
    }

    private void handlePermissionTimeout(Message message) {
        // This follows the same teardown order as handleComplete, without the loop retry and
        // without exception guards, and ends with a timeout callback instead of completion when
        // that listener exists.
        if (this.mgrState != 100001 && this.mgrState != 100012 && this.mgrState != 100007) {
            this.mgrState = 100007;
            ParamBuilder paramBuilder = new ParamBuilder();
            EffectChecker.check(this.playManager, this.playId, paramBuilder.build());
            if (this.playId > 0 && this.playManager != null) {
                TVKLogUtils.i(this.logTag, "FacadeFactory.getFacade().stopPlay(mPlayID=" + this.playId);
                this.playManager.stopPlay(this.playId);
                this.playId = 0;
            }

            this.dispatchEvent(113, 0, 0, "", paramBuilder.put("currentposition", this.getCurrentPosition()).buildParams());
            this.resetPlayState();
            if (this.adManager2 != null) {
                this.adManager2.onVideoComplete();
            }

            if (this.adManager2 != null && this.adManager2.hasAd()) {
                if (200004 == this.postAdState) {
                    this.adManager2.startAd();
                    this.postAdState = 200005;
                    if (null != this.playerListener && this.playerListener.hasPostrollAdPreparedListener()) {
                        this.playerListener.onPostrollAdPrepared(this, this.adManager2.getAdDuration());
                        this.dispatchEvent(510, 0, 0, "", null);
                    }
                } else {
                    this.postAdState = 200003;
                    if (null != this.playerListener) {
                        this.playerListener.onPostrollAdPreparing(this);
                    }

                    this.adManager2.loadAd();
                }
            } else {
                this.resetDefault();
                if (null != this.playerListener) {
                    if (this.playerListener.hasPermissionTimeoutListener()) {
                        this.playerListener.onPermissionTimeout(this);
                    } else {
                        this.playerListener.onCompletion(this);
                    }
                }
            }

        } else {
            TVKLogUtils.e(this.logTag, "ITVKPlayerBase.PLAYER_BASE_PERMISSION_TIMEOUT, state error: " + this.mgrState);
        }
    }

    private void handleOneLoopStart() {
        // Loop events are passed to the listener only while a play is active; they are dropped in
        // the idle, stopped and completed states.
        if (this.mgrState != 100001 && this.mgrState != 100012 && this.mgrState != 100007) {
            if (this.playerListener != null) {
                this.playerListener.onInfo(this, 56, (Object)null);
            }

        } else {
            TVKLogUtils.e(this.logTag, "handleOneLoopStart, state error: " + this.mgrState);
        }
    }

    private void handleOneLoopComplete() {
        if (this.mgrState != 100001 && this.mgrState != 100012 && this.mgrState != 100007) {
            if (this.playerListener != null) {
                // Exceptions thrown by the listener are caught and logged so they do not reach the
                // code that posts loop events.
                try {
                    this.playerListener.onInfo(this, 55, (Object)null);
                } catch (Exception ex1) {
                    TVKLogUtils.i(this.logTag, ex1.toString());
                }
            }

        } else {
            TVKLogUtils.e(this.logTag, "handleOneLoopComplete, state error: " + this.mgrState);
        }
    }

    private void handleABLoopChanged() {
        if (this.mgrState != 100001 && this.mgrState != 100012 && this.mgrState != 100007) {
            if (this.playerListener != null) {
                TVKLogUtils.i(this.logTag, "handleABLoopChanged");
                this.playerListener.onLoopBackChanged(this);
            }

        } else {
            TVKLogUtils.e(this.logTag, "handleABLoopChanged, state error: " + this.mgrState);
        }
    }

}
