package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.TVKFactoryManager;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.config.PlayConfig;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.NetworkUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.PlayerThreadHolder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.TVKLogUtil;
import com.tencent.qqlive.multimedia.tvkcommon.wrapper.AuthWrapper;
import com.tencent.qqlive.multimedia.tvkmonet.process.MonetProcess;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.newvideoad.ITVKAdMgr;
import com.tencent.qqlive.multimedia.tvkplayer.newvideoad.VideoAdFactory;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginManager;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdBreak;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdManager2;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PauseAdManager;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PreAdManager;

import java.util.ArrayList;

/**
 * MediaPlayerManager, manage MediaPlayers
 *
 * @descption TVKMediaPlayerManager 负责管理播放器的相关逻辑
 */
@SuppressLint("HandlerLeak")
public class MediaPlayerManager implements ITVKMediaPlayer {

    /**
     * VOD states are compared by numeric order as well as equality: choosePlayerId treats any
     * value below STATE_VOD_INITED as not ready, so new states must keep their place in this
     * sequence.
     */
    private static final int STATE_VOD_INIT = 100001;
    private static final int STATE_VOD_INITED = 100003;
    private static final int STATE_VOD_PLAYING = 100006;

    /**
     * Each ad slot (pre, mid, post) keeps its own state drawn from these values.
     * STATE_AD_MEDIAPLAYER_PLAYING is also the value written when an ad is skipped, and skip logic
     * treats it like idle, as "no ad to stop".
     */
    private static final int STATE_AD_IDLE = 200001;
    private static final int STATE_AD_MEDIAPLAYER_INITIALIZING = 200002;
    private static final int STATE_AD_MEDIAPLAYER_INITIALIZED = 200003;
    private static final int STATE_AD_MEDIAPLAYER_PREPARING = 200004;
    private static final int STATE_AD_MEDIAPLAYER_PREPARED = 200005;
    private static final int STATE_AD_MEDIAPLAYER_PLAYING = 200006;

    /**
     * A play URL starting with this prefix is served by the local proxy. Download pause and resume
     * then go through the proxy instead of straight to the player.
     */
    private static final String HTTP_URL_PREFIX = "http://127.0.0.1";

    private String logTag = "MediaPlayerMgr[TVKMediaPlayerManager.java]";

    // / manger state
    private int preAdState = STATE_AD_IDLE;
    private int postAdState = STATE_AD_IDLE;
    private int midAdState = STATE_AD_IDLE;
    private int lastMidAdState = STATE_AD_IDLE;
    private boolean isPrePlaying = false;
    private ViewGroup containerView = null;
    private int mgrState = STATE_VOD_INIT;
    private boolean adSkipped = false;

    private String playUrl = null;
    private String captureUrl = null;
    private TVKNetVideoInfo netVideoInfo = null;
    private DownloadListener downloadListener = null;
    private TVKPlayerVideoInfo playerVideoInfo = null;
    private TVKUserInfo userInfo = null;
    private int playId2 = -1;
    private ITVKPlayManager playManager = null;

    private String definition = "";
    private long startPosition = 0L;
    private long duration = 0L;
    private int formatType = 0;
    private boolean isFirstFrame = false;

    private int playerType = 1;

    private String audioTrack = null;

    private HandlerThread handlerThread = null;

    private int postProcessingModel = 0;

    private MonetProcess monetProcess = null;

    /**
     * Set to null in release, so any use after release must check for null.
     */
    private PlaybackStats eventListeners = new PlaybackStats();

    private int audioRetryCount = 0;

    private int errorCodeCount = 0;

    private int adStatus = 0;

    private Context context;
    private PlayerListener playerListener;
    private TVKPlayerVideoView videoView;

    private EventHandler handler;

    private int hevcLevel;

    private PluginManager pluginManager;

    private ArrayList<Integer> definitionQueue;

    private ITVKPlayerBase player;

    private AdBreak adController;

    private ITVKMediaPlayer.OnGetUserInfoListener userInfoListener;

    private StringBuilder logBuilder;

    private PreAdManager adManager;

    private PauseAdManager midAd;

    private AdManager2 adManager2;

    private boolean keepAdManager;

    private PlayerThreadHolder headsetMonitor;
    
    private ITVKAdMgr adMgr;

    @Override
    public int captureImageInTime(int width, int height) throws IllegalAccessException {
        int captureId = -1;
        if (!AuthWrapper.isAuthorized()) {
            TVKLogUtil.e(logTag, "captureImageInTime fail, because unAuthorized or authorized failed!");
            throw new IllegalAccessException("captureImageInTime fail, because unAuthorized or authorized failed!");
        }
        if (playerListener == null || !playerListener.hasCaptureImageListener()) {
            TVKLogUtil.i(logTag, "CaptureImageInTime, mOnCaptureImageListener is null");
            throw new IllegalArgumentException("listener is null");
        }
        // Negative sizes are rejected, but zero passes and is replaced further down by the current
        // video size.
        if (width < 0 || height < 0) {
            TVKLogUtil.i(logTag, "CaptureImageInTime, path is empty or null");
            throw new IllegalArgumentException("path is empty or null");
        }

        // A preroll that is preparing already counts as on screen, so a capture request during
        // that phase goes to the preroll manager, not the main player.
        if (preAdState != STATE_AD_MEDIAPLAYER_PREPARED && preAdState != STATE_AD_MEDIAPLAYER_PREPARING) {
            if (midAdState == STATE_AD_MEDIAPLAYER_PREPARED) {
                if (midAd == null) {
                    TVKLogUtil.e(logTag, "CaptureImageInTime, mid ad is null");
                } else {
                    captureId = midAd.captureImageInTime(width, height);
                }
            } else if (postAdState == STATE_AD_MEDIAPLAYER_PREPARED) {
                if (adController == null) {
                    TVKLogUtil.e(logTag, "CaptureImageInTime, postroll is null");
                } else {
                    captureId = adController.captureImageInTime(width, height);
                }
            } else {
                // The main video can only be captured while the manager is in STATE_VOD_PLAYING
                // with a live player. Otherwise the caller gets an IllegalStateException rather
                // than -1.
                if (mgrState != STATE_VOD_PLAYING || player == null) {
                    TVKLogUtil.i(logTag, "CaptureImageInTime, mediaplayer is not running, mgrState: " + mgrState);
                    throw new IllegalStateException("mediaplayer is not running");
                }
                long currentPosition = getCurrentPosition();
                TVKLogUtil.i(logTag, "CaptureImageInTime, width:" + width + " height:" + height
                        + " position: " + currentPosition);
                try {
                    if (player == null) {
                        throw new IllegalAccessException("Device not support");
                    }
                    // fall back to the video size when no valid size is given
                    if (width <= 0 || height <= 0) {
                        width = getVideoWidth();
                        height = getVideoHeight();
                    }
                    // The seek search range and the HLS capture seek settings are read from config
                    // on every call, so changes take effect on the next capture.
                    captureId = player.captureImageInTime(captureUrl, formatType, width, height,
                            TVKMediaPlayerConfig.PlayerConfig.post_seek_search_range.getValue().intValue(),
                            TVKMediaPlayerConfig.PlayerConfig.enable_hls_cap_seek_inter.getValue().intValue(),
                            TVKMediaPlayerConfig.PlayerConfig.hls_cap_seek_max_time.getValue().intValue());
                    if (captureId < 0) {
                        throw new IllegalAccessException("Create capture image class failed");
                    }
                } catch (Exception ex) {
                    // Every failure inside the try, including the checks above, is rethrown as
                    // IllegalAccessException with the cause text appended.
                    throw new IllegalAccessException("capture create failed: " + ex.toString());
                }
            }
        } else if (adManager == null) {
            TVKLogUtil.e(logTag, "CaptureImageInTime, pre ad is null");
        } else {
            captureId = adManager.captureImageInTime(width, height);
        }
        return captureId;
    }

    @Override
    public void pauseDownload() {
        TVKLogUtil.i(logTag, "pauseDownload,network switch");
        // use local proxy, pause download
        if (TVKMediaPlayerConfig.PlayerConfig.use_proxy.getValue().booleanValue()
                && TVKFactoryManager.getPlayManager() != null) {
            TVKFactoryManager.getPlayManager().pauseDownloadOn3G();
        }

        try {
            // no local proxy, so call player
            if (player != null && !TextUtils.isEmpty(playUrl)
                    && !playUrl.startsWith(HTTP_URL_PREFIX)) {
                TVKLogUtil.i(logTag, "no local proxy, so call player");
                // The same parameter key with value 0 here and 1 in resumeDownload; keep the two
                // in step.
                player.setExtraParameters(51, 0);
            }
        } catch (Exception ex) {
            TVKLogUtil.printException(this.logTag, ex);
        }
    }

    @Override
    public void resumeDownload() {
        TVKLogUtil.i(logTag, "resumeDownload,network switch");
        // use local proxy, resume download
        if (TVKMediaPlayerConfig.PlayerConfig.use_proxy.getValue().booleanValue()
                && TVKFactoryManager.getPlayManager() != null) {
        	TVKFactoryManager.getPlayManager().resumeDownloadOn3G();
        }

        try {
            // no local proxy, so call player
            if (player != null && !TextUtils.isEmpty(playUrl)
                    && !playUrl.startsWith(HTTP_URL_PREFIX)) {
                TVKLogUtil.i(logTag, "no local proxy, so call player");
                player.setExtraParameters(51, 1);
            }
        } catch (Exception ex) {
        	TVKLogUtil.printException(this.logTag, ex);
        }
    }

    @Override
    public synchronized void skipAd() {
        TVKMediaPlayerConfig.AdConfig adConfig = null;
        TVKLogUtil.i(logTag, "skipAd directly, pre: " + preAdState + ", " + "mid: "
                + midAdState + ", postroll: " + postAdState);

        if (playerVideoInfo != null) {
            adConfig = PlayConfig.getAdConfig(playerVideoInfo.getCid());
        }
        // Without an ad config for the current cid, nothing is skipped, whatever state the ads are
        // in.
        if (null == adConfig) {
            TVKLogUtil.i(logTag, "onSkipAdClicked, config is null ");
            return;
        }

        // check current ad status
        if (STATE_AD_MEDIAPLAYER_PLAYING != preAdState
                && STATE_AD_IDLE != preAdState) {
            try {
                if (null != adManager) {
                    // When the ad shows a skip warner and the config asks for special handling,
                    // the ad stays alive and only the warner is handled. The state is left
                    // unchanged, so a later skip can still reach this branch.
                    if (adManager.hasSkipWarner() && adConfig.isSpecielDealForSkipWarner) {
                        adManager.handleSkipWarner();
                    } else {
                        adManager.stopAd();
                        adManager.release();
                        adManager = null;
                        // Marking the preroll as playing ends the preroll phase. The saved
                        // post-processing model goes back on the view because the ad may have used
                        // the view with other settings.
                        preAdState = STATE_AD_MEDIAPLAYER_PLAYING;
                        if (videoView != null) {
                            videoView.setPostProcessingModel(postProcessingModel);
                        }
                        sendPlayingState(false);
                    }
                } else {
                    preAdState = STATE_AD_MEDIAPLAYER_PLAYING;
                    sendPlayingState(false);
                }
            } catch (Exception exc) {
            	TVKLogUtil.printException(logTag, exc);
            }
        } else if (STATE_AD_MEDIAPLAYER_PREPARED == midAdState
                || STATE_AD_MEDIAPLAYER_PREPARING == midAdState) {
            try {
                if (midAd != null) {
                    if (midAd.hasSkipWarner() && adConfig.isSpecielDealForSkipWarner) {
                        midAd.handleSkipWarner();
                    } else {
                        // The mid ad state is reset before the ad is released, so callbacks fired
                        // during stopAd already see the mid ad as finished.
                        midAdState = STATE_AD_MEDIAPLAYER_PLAYING;
                        adSkipped = false;
                        lastMidAdState = STATE_AD_IDLE;
                        midAd.stopAd();
                        midAd.release();
                        midAd = null;

                        if (videoView != null) {
                            videoView.setPostProcessingModel(postProcessingModel);
                        }
                        if (player != null) {
                            try {
                                // The mid ad drew on the shared view, so the main player must be
                                // rebound to that surface before it resumes.
                                player.updateRenderSurface(videoView);
                                player.start();
                            } catch (Exception exc) {
                                TVKLogUtil.printException(logTag, exc);
                            }
                        }
                    }
                } else {
                    midAdState = STATE_AD_MEDIAPLAYER_PLAYING;
                    adSkipped = false;
                    lastMidAdState = STATE_AD_IDLE;
                    if (player != null) {
                        try {
                            player.updateRenderSurface(videoView);
                            player.start();
                        } catch (Exception exc) {
                            TVKLogUtil.printException(logTag, exc);
                        }
                    }
                }

                // Dispatched whether or not a mid ad object existed, so listeners always learn
                // that the mid ad phase ended.
                dispatchEvent(5402, 0, 0, "", null);
            } catch (Exception exc) {
            	TVKLogUtil.printException(logTag, exc);
            }
        } else if (STATE_AD_MEDIAPLAYER_PLAYING != postAdState
                && STATE_AD_IDLE != postAdState) {
            try {
                if (adController != null) {
                    if (adController.hasSkipWarner() && adConfig.isSpecielDealForSkipWarner) {
                        adController.handleSkipWarner();
                    } else {
                        adController.stopAd();
                        adController.release();
                        adController = null;
                        postAdState = STATE_AD_MEDIAPLAYER_PLAYING;
                        // Skipping the postroll ends playback: stopPostRollAd resets the manager
                        // and reports completion.
                        stopPostRollAd();
                    }
                } else {
                    postAdState = STATE_AD_MEDIAPLAYER_PLAYING;
                    stopPostRollAd();
                }
            } catch (Exception exc) {
            	TVKLogUtil.printException(logTag, exc);
            }
        } else {
            TVKLogUtil.e(logTag, "skipAd, state error, preAd: " + preAdState + ", mMidAdState:"
                    + midAdState + ", postrollAd: " + postAdState);
        }
    }

    @Override
    public void onSkipAdResult(boolean isSucceed) {
        TVKLogUtil.i(logTag, "OnSkipAdResult, isSucceed: " + isSucceed);
        if (isSucceed) {
            TVKMediaPlayerConfig.AdConfig adConfig =
                    PlayConfig.getAdConfig(playerVideoInfo == null ? "" : playerVideoInfo
                            .getCid());
            if (null == adConfig) {
                TVKLogUtil.i(logTag, "onSkipAdClicked, config is null ");
                return;
            }

            // check current ad status
            if (STATE_AD_MEDIAPLAYER_PLAYING != preAdState
                    && STATE_AD_IDLE != preAdState) {
                try {
                    if (null != adManager) {
                        if (adManager.hasSkipWarner()
                                && adConfig.isSpecielDealForSkipWarner) {
                            adManager.handleSkipWarner();
                        } else {
                            adManager.stopAd();
                            adManager.release();
                            adManager = null;
                            preAdState = STATE_AD_MEDIAPLAYER_PLAYING;
                            if (videoView != null) {
                                videoView.setPostProcessingModel(postProcessingModel);
                            }
                            sendPlayingState(false);
                        }
                    } else {
                        preAdState = STATE_AD_MEDIAPLAYER_PLAYING;
                        sendPlayingState(false);
                    }
                } catch (Exception exc) {
                	TVKLogUtil.printException(logTag, exc);
                }
            } else if (STATE_AD_MEDIAPLAYER_PREPARED == midAdState
                    || STATE_AD_MEDIAPLAYER_PREPARING == midAdState) {
                try {
                    // Unlike skipAd, the mid ad state is reset here before the skip-warner check,
                    // so the mid ad counts as finished even when only the warner is shown.
                    midAdState = STATE_AD_MEDIAPLAYER_PLAYING;
                    adSkipped = false;
                    lastMidAdState = STATE_AD_IDLE;
                    if (midAd != null) {
                        if (midAd.hasSkipWarner()
                                && adConfig.isSpecielDealForSkipWarner) {
                            midAd.handleSkipWarner();
                        } else {
                            midAd.stopAd();
                            midAd.release();
                            midAd = null;
                            if (videoView != null) {
                                videoView.setPostProcessingModel(postProcessingModel);
                            }
                            if (player != null) {
                                try {
                                    player.updateRenderSurface(videoView);
                                    player.start();
                                } catch (Exception exc) {
                                	TVKLogUtil.printException(logTag, exc);
                                }
                            }
                        }
                    } else {
                        if (player != null) {
                            try {
                                player.updateRenderSurface(videoView);
                                player.start();
                            } catch (Exception exc) {
                            	TVKLogUtil.printException(logTag, exc);
                            }
                        }
                    }

                    dispatchEvent(5402, 0, 0, "", null);
                } catch (Exception exc) {
                	TVKLogUtil.printException(logTag, exc);
                }
            } else if (STATE_AD_MEDIAPLAYER_PLAYING != postAdState
                    && STATE_AD_IDLE != postAdState) {
                try {
                    if (adController != null) {
                        if (adController.hasSkipWarner()
                                && adConfig.isSpecielDealForSkipWarner) {
                            adController.handleSkipWarner();
                        } else {
                            adController.stopAd();
                            adController.release();
                            adController = null;
                            postAdState = STATE_AD_MEDIAPLAYER_PLAYING;
                            stopPostRollAd();
                        }
                    } else {
                        postAdState = STATE_AD_MEDIAPLAYER_PLAYING;
                        stopPostRollAd();
                    }
                } catch (Exception exc) {
                	TVKLogUtil.printException(logTag, exc);
                }
            } else {
                TVKLogUtil.e(logTag, "OnSkipAdResult, state error, preAd: " + preAdState
                        + ", postrollAd: " + postAdState);
            }
        } else {
            // Without a successful skip, the ad keeps running and only the warner is shown, so no
            // state changes here.
            if (STATE_AD_MEDIAPLAYER_PLAYING != preAdState
                    && STATE_AD_IDLE != preAdState) {
                if (adManager != null) {
                    adManager.handleSkipWarner();
                }
            } else if (STATE_AD_MEDIAPLAYER_PREPARED == midAdState
                    || STATE_AD_MEDIAPLAYER_PREPARING == midAdState) {
                if (midAd != null) {
                    midAd.handleSkipWarner();
                }
            } else if (STATE_AD_MEDIAPLAYER_PLAYING != postAdState
                    && STATE_AD_IDLE != postAdState) {
                if (adController != null) {
                    adController.handleSkipWarner();
                }
            } else {
                TVKLogUtil.e(logTag, "OnSkipAdResult, state error, preAd: " + preAdState
                        + ", postrollAd: " + postAdState);
            }
        }
    }

    @Override
    public void setOnGetUserInfoListener (ITVKMediaPlayer.OnGetUserInfoListener listener) {
        userInfoListener = listener;
    }

    /**
     * Reset and completion run on the handler thread rather than inline, so they happen after the
     * current ad callback returns. The handler must already exist.
     */
    private void stopPostRollAd() {
        TVKLogUtil.i(logTag, "stopPostRollAdAuto");
        // Set here as well as by callers, so every route into the postroll stop leaves the slot in
        // the same state.
        postAdState = STATE_AD_MEDIAPLAYER_PLAYING;
        handler.post(new Runnable() {
            @Override
            public void run() {
                resetDefault();
                if (playerListener != null) {
                    playerListener.onCompletion(MediaPlayerManager.this);
                }
            }
        });
    }

    private void onMidAdReceived(ITVKAdMgr.AdEvent event, ITVKAdMgr.AdType type, final Object result) {
        // A mid ad is accepted only while the main video is playing and no mid ad is already being
        // set up or prepared. Duplicate receive events during that window are dropped.
        if ((event == ITVKAdMgr.AdEvent.AD_EVENT_RECEIVE_AD)
                && (type == ITVKAdMgr.AdType.VIDEO_AD_TYPE_MID)
                && TVKMediaPlayerConfig.PlayerConfig.is_ad_on.getValue().booleanValue()
                && (midAdState != STATE_AD_MEDIAPLAYER_INITIALIZING)
                && (midAdState != STATE_AD_MEDIAPLAYER_INITIALIZED)
                && (midAdState != STATE_AD_MEDIAPLAYER_PREPARING)
                && (midAdState != STATE_AD_MEDIAPLAYER_PREPARED) && (mgrState == STATE_VOD_PLAYING)) {
            adStatus = 2;
            createMidAd(0, result, true);
        }
    }

	/**
	 * Preloads the ad for the next video once playback is close to its end. playerVideoInfo must
	 * be non-null here.
	 */
	private void checkPreloadNextAd(long currentPosition) {
		/*预加载下个视频广告*/
		if (errorCodeCount == 0) {
			errorCodeCount = PlayConfig.getAdConfig(playerVideoInfo.getCid())
					.preload_nextad_beforetimes * 1000;
		}

		// Requires a "next_vid" entry in the config map; with none there is nothing to preload
		// for.
		if (TVKMediaPlayerConfig.PlayerConfig.is_ad_on.getValue().booleanValue()
				&& !isPrePlaying
				&& (duration - currentPosition - startPosition <= errorCodeCount)
				&& !TextUtils.isEmpty(playerVideoInfo
						.getConfigMapValue("next_vid", ""))) {

			// Set before the preload attempt so later progress ticks do not trigger it again, even
			// if the preload throws.
			isPrePlaying = true;
			if (adManager == null) {
				adManager = VideoAdFactory.createAdManager(context, videoView,
						playerVideoInfo.getPlayType());
			}
			if (adManager != null) {
				try {
					if (userInfoListener != null) {
						// User info is refreshed from the listener at preload time so the ad
						// request carries current login data.
						userInfo = userInfoListener.onGetUserInfo(this);
					}
					adManager.preloadAd(playerVideoInfo, definition,
							userInfo);
					isPrePlaying = true;
				} catch (Exception exc) {
					TVKLogUtil.printException(logTag, exc);
				}
			}
		}
	}

    private void checkMidAdTrigger(long currentPosition) {
        // check whether trigger mid ad
        if (needRequestMidAd(currentPosition)){
            createMidAd(FormatHelper.defaultMidAdType, null, false);
        }
    }
    
    /**
     * Returns the next player id to try and consumes it. Repeated calls walk the try list, for
     * example after a player fails, and an empty list throws.
     */
    private int choosePlayerId() throws Exception {
        if (mgrState < STATE_VOD_INITED) {
            throw new Exception("choosePlayer, state error: " + mgrState);
        }

        String curDefinition = definition;
        boolean isHevc = false;
        boolean isHevc_Level = false;
        boolean isHevc_Audio = false;
        if (null != netVideoInfo) {
            // The server-reported definition wins over the requested one when present and
            // non-empty.
            if(null != netVideoInfo.getCurDefinition() && !TextUtils.isEmpty(netVideoInfo.getCurDefinition().getDefn()) ) {
                curDefinition = netVideoInfo.getCurDefinition().getDefn();
            }
            isHevc = netVideoInfo.isHevc();
            int mFormatCodec = netVideoInfo.getCurDefinition().getVideoCodec();
            int mAudioCodec = netVideoInfo.getCurDefinition().getAudioCodec();
            // Play types 2 and 3 use one set of codec values for the HEVC-level and audio flags;
            // play type 1 uses another. Other play types leave both flags false.
            if (playerVideoInfo.getPlayType() != 2 && playerVideoInfo.getPlayType() != 3) {
                if (playerVideoInfo.getPlayType() == 1) {
                    if (mFormatCodec == 22 || mFormatCodec == 23 || mFormatCodec == 4) {
                        isHevc_Level = true;
                    }
                    if (mFormatCodec == 22) {
                        // Only set here; no other path in choosePlayerId resets it.
                        audioRetryCount = 1;
                    }
                    if (mAudioCodec == 2) {
                        isHevc_Audio = true;
                    }
                }
            } else {
                if (mFormatCodec == 4 || mFormatCodec == 6 || mFormatCodec == 7) {
                    isHevc_Level = true;
                }
                if (mAudioCodec == 2 || mAudioCodec == 3) {
                    isHevc_Audio = true;
                }
            }
        }

        // if definitionQueue is null, we should create one
        if (null == definitionQueue) {
            logBuilder = new StringBuilder("");
            // Play types 4 and 5 build the list from the requested definition with format 0
            // instead of the server definition and format.
            if (playerVideoInfo.getPlayType() != 4
                    && playerVideoInfo.getPlayType() != 5) {
                definitionQueue =
                        TVKPlayerStrategy.getPlayerTryList(context, playerVideoInfo,
                                curDefinition, formatType, isHevc, hevcLevel, logBuilder,
                                isHevc_Level, isHevc_Audio, audioTrack, netVideoInfo);// 这个返回的是全部可使用的播放器
            } else {
                definitionQueue =
                        TVKPlayerStrategy.getPlayerTryList(context, playerVideoInfo,
                                definition, 0, isHevc, hevcLevel,
                                logBuilder, isHevc_Level, isHevc_Audio, audioTrack, netVideoInfo);
            }
        }

        if (definitionQueue.size() <= 0) {
            throw new Exception("choosePlayer, playerTryList size error: "
                    + definitionQueue.size());
        }

        // choose playerId, get index 0
        int playerId = definitionQueue.get(0);

        // remove the item of index 0
        definitionQueue.remove(0);
        return playerId;
    }

    private void onHeadPhonePlug(int headsetManagerType, boolean isHeadsetPlugIn) {
        if (player != null) {
            player.setHeadPhonePlug(headsetManagerType, isHeadsetPlugIn);
        }
    }

    /**
     * handle network switch to 3G
     */
    private void handleNetworkSwitch(Context context) {
        // Applies only when connectivity has moved to a mobile network.
        if (null == context) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }

        TVKLogUtil.e(logTag, "Network switch to 3G, isOffline2Online: " + isFirstFrame);
        if (NetworkUtils.isMobileNetwork(context)) {
            // Playback continues on mobile when mobile flow data is set, or when the first frame
            // has not yet rendered.
            if ((!TextUtils.isEmpty(TVKCommParams.mobileFlowKey) && TVKCommParams.mobileFlowInfo != null)
                    || !isFirstFrame) {
                return;
            }

            /* 停止在线播放器，并记录当前播放时间 */
            TVKLogUtil.e(logTag, "Network switch to 3G, and stop online player");
            try {
                if (player != null) {
                    // Pausing first means the position read below matches where the picture
                    // stopped.
                    player.pause();
                }
            } catch (Exception ex) {
                // ignore it
            }

            int currentProgress = 0;
            try {
                if (player != null) {
                    currentProgress = (int) player.getCurrentPositionMs();
                    player.stopAsync();
                    // The player is dropped after stopAsync, so later calls in this class see no
                    // active player.
                    player = null;
                } else {
                    currentProgress = 0;
                }
            } catch (Exception ex) {
            	TVKLogUtil.printException(logTag, ex);
                TVKLogUtil.e(logTag, "stop exception(mPlayID=" + playId2);
            }

            // The proxy play id is reset to -1 after stopping, so the same proxy session is never
            // stopped twice.
            if (playId2 > 0 && playManager != null) {
                TVKLogUtil.i(logTag,"FacadeFactory.getFacade().stopPlay(mPlayID="
                                + playId2);
                playManager.stopPlay(playId2);
                playId2 = -1;
            }

            // The error code depends on playerType. The saved position travels with the error so
            // the caller can resume from it.
            int mErrType = (playerType == 1) ? 113000 : 112101;
            notifyError(200, mErrType, 0, currentProgress, "", null);
        }
    }
    
	public void applyUserData() {
		// Only has effect when the local proxy is in use and available.
		if (TVKMediaPlayerConfig.PlayerConfig.use_proxy.getValue().booleanValue() && TVKFactoryManager.getPlayManager() != null) {
			 TVKFactoryManager.getPlayManager().setUserData(EffectChecker.buildUserData(this.userInfo));
		}
	}
	    
    @Override
    public synchronized void release() {
        TVKLogUtil.i(logTag, "release!");
        if (null != monetProcess) {
        	monetProcess.release();
            monetProcess = null;
        }
        // unregister headset receiver
        if (headsetMonitor != null) {
            try {
                headsetMonitor.unregister();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            headsetMonitor = null;
            headsetReceiver = null;
        }
        // Dispatched before the listeners are cleared, or no one would receive it.
        dispatchEvent(1000, 0, 0, "", null);
        userInfoListener = null;
        if (downloadListener != null) {
            downloadListener.setListener(null);
            downloadListener = null;
        }
        if (playerListener != null) {
            playerListener.release();
            playerListener = null;
        }

        // Remove reference to containerView, just in case
        if (null != this.containerView) {
            this.containerView = null;
        }

        if (null != adMgr) {
            // The ad manager is removed from the plugin manager before pluginManager itself is
            // released further down.
            if (null != pluginManager && adMgr instanceof PlayerPlugin) {
                pluginManager.removePlugin((PlayerPlugin) adMgr);
            }
            // The listener is cleared before release so the ad manager cannot call back into this
            // object while it shuts down.
            adMgr.setAdMgrListener((ITVKAdMgr.AdMgrListener) null);
            adMgr.release();
            adMgr = null;
            adMgrCallback=null;
        }

        if (null != handlerThread) {
            // Quitting the thread stops the handler used for deferred work such as stopPostRollAd,
            // so posts made after this point do not run.
            handlerThread.quit();
            handlerThread=null;
        }

        if(null != videoView) {
        	// The view callback is removed before the reference is dropped so the view no longer
        	// calls back into this object.
        	videoView.removeViewCallBack(videoViewCallback);
        	videoView=null;
        }	
       
         if(null != pluginManager) {
        	     pluginManager.release();
        	     pluginManager=null;
              }
         eventListeners=null;
         context=null;
    }
}
