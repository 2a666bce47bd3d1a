package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.CpuUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamBuilder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.PlayStatsReporter;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.LiveRequestFactory;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.TVKLiveVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdItem;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdManager2;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class MediaPlayerManager implements ITVKMediaPlayer {
	private String logTag = "MediaPlayerMgr[TVKMediaPlayerManager.java]";
	private PlayerListener playerListener;
	
	private Context context;
	private FormatHelper formatHelper;
	private ArrayList<Integer> definitionQueue;
	private AdManager2 adManager2;
	private int preAdState = 200001;
	private int postAdState = 200001;
	private int loopAdState = 200001;
	private List<AdItem> adItems2 = null;
	private long startTime = 0;
	
	private ViewGroup containerView = null;
    private TVKPlayerVideoView videoView;
	
	private int mgrState = 100001;
	private volatile int playerState = 100001;
	private ITVKPlayerBase.PlayerState playerState2 = ITVKPlayerBase.PlayerState.IDLE;
	
	private String playUrl = null;
	private String[] backupUrls = null;
	private String captureUrl = null;
	private TVKNetVideoInfo netVideoInfo = null;
	private TVKPlayerVideoInfo playerVideoInfo = null;
	private TVKUserInfo userInfo = null;
	
	private int playId2 = -1;
	private ITVKPlayManager playManager = null;
	private String errorDetail = "";
	
	private ITVKPlayerBase player;
	
	private PlayStatsReporter reporter = new PlayStatsReporter();
	private long startPosition = 0;
	private long endPosition = 0;
	private long lastPlayPosition = 0;

	private boolean forceH264 = false;
	private boolean isLivePlayed = false;
	private int formatType = 0;
	private boolean isFirstFrame = false;
	
	private int playerType = 1;
	private boolean isLoadingReported = false;

	private boolean isLoopVod = false;

	/**
	 * Guards error handling so a burst of error messages yields one retry or report. Set by the
	 * error handlers and cleared only when a pre-ad is still playing; a new attempt must clear it
	 * or later errors are ignored.
	 */
	private volatile boolean isEnded = false;
	private boolean isAdWaiting = false;

	private long liveInfoTime = 0;
	private boolean needPrePlayRetry = false;

	private PlaybackStats eventListeners = new PlaybackStats();
	private int bufferingTotal = 0;
	private boolean buffering;
	private boolean interActiveFlag = false;
	
	private void onLiveVideoCgiRet(TVKLiveVideoInfo liveVideoInfo)
	{
		// Only a manager still waiting for the live CGI reply (100003) acts on it; late or stale
		// replies are dropped silently.
		if (100003 != mgrState) {
			Logger.info(logTag, "PlayLiveVideoWithCGIRet, mMgrState: " + mgrState);
			return;
		}

		if (liveVideoInfo == null) {
			Logger.error(logTag, "PlayLiveVideoWithCGIRet, param is null");
            notifyError(200, 111001, 0, 0, "", null);
			return;
		}

		// Detail code 1007 is treated as a failure even when the return code is 0.
		if (0 != liveVideoInfo.getRetCode()
				|| 1007 == liveVideoInfo.getIretDetailCode()) {
			Logger.error(logTag, "PlayLiveVideoWithCGIRet, return err:" + liveVideoInfo.getRetCode());
            int errorType = 200;
            int errorCode;
            // Errors from module 10001 are offset into the 130000 range, e.g. return code 5
            // becomes 130005; all others map to 144000.
            if (liveVideoInfo.getErrorModule() == 10001) {
                errorType = 104;
                errorCode = 130000 + liveVideoInfo.getRetCode();
            } else {
                errorCode = 144000;
            }

            notifyError(errorType, errorCode, 0, liveVideoInfo.getIretDetailCode(), "", null);
			return;
		}
		// State advances before the URL checks, so an empty URL leaves the manager in 100004 after
		// the error is notified.
		mgrState = 100004;

		String liveUrl = liveVideoInfo.getPlayUrl();

		// URLs are converted only when no upc value is set.
		if (TextUtils.isEmpty(TVKCommParams.upc)) {
			liveUrl = LiveRequestFactory.convertUrl(liveUrl);
		}

		String[] liveBackUrls = liveVideoInfo.getBackupUrls();

		playUrl = liveUrl;
		captureUrl = playUrl;
		backupUrls = liveBackUrls;

		if (TextUtils.isEmpty(liveUrl)) {
			Logger.error(logTag, "PlayLiveVideoWithCGIRet, url is null");
            notifyError(200, 111007, 0 ,0, "", null);
		} else {
			try {
				int nowPlayerId = selectPlayerId();
				reporter.setPlayerType(nowPlayerId);

				// Backup URLs are dropped for local URLs before the player is opened.
				if( ParseUtils.isLocalUrl( liveUrl ) )
				{
					backupUrls = null;
				}

				startPosition = 0;
				Logger.info(
						logTag,
						"playLiveVideoWithCGIRet, Open PlayerCore finally... url="
								+ liveUrl + " | format="
								+ formatHelper.getFormatName(2, formatType)
								+ " | startPos=" + startPosition);
				createPlayer(nowPlayerId);
				// While an ad is waiting the render surface is not rebound here; the flag is then
				// cleared so the next open binds it.
				if (!isAdWaiting)
				{
					player.updateRenderSurface(videoView);
				}
				isAdWaiting = false;
				// The loading-start event carries the wall-clock time and is skipped once loading
				// has been reported.
				if (!isLoadingReported) {
					dispatchEvent(600, 0, 0, "", new ParamBuilder()
						.put("videoloadingstime", Long.valueOf(System.currentTimeMillis())).build());
				}
				player.openPlayerByURL(playUrl, backupUrls, startPosition,
						endPosition);
				startTimer();
			} catch (TVKInternException e) {
				Logger.printException(logTag, e);
				Logger.error(logTag, "PlayLiveVideoWithCGIRet error: " + e.getErrorMessage());
                notifyError(200, e.getErrorCode(),0,0, "", null);
			} catch (Exception e) {
				Logger.printException(logTag, e);
				Logger.error(logTag, "PlayLiveVideoWithCGIRet,open error: "
						+ e.toString());
                notifyError(200, 111003, 0, 0, "", null);
			}
		}
	}	
	
	/**
	 * Reports the video and audio codec of the current definition.
	 * @param videoInfo
	 */
	private void onVideoOrAudioChange(final TVKNetVideoInfo videoInfo) {
		// The do/while(false) lets the null check break out without a second return path.
		do {
			if (null == videoInfo || videoInfo.getCurDefinition() == null) {
				Logger.info(logTag, "dealVideoOrAudioChangeEvent, videoInfo or curDefinition is null");
				break;
			}
			int audioType = 0;
			// An explicit audio track overrides the definition's default audio codec.
			if (null == videoInfo.getCurAudioTrack()) {
				audioType = videoInfo.getCurDefinition().getAudioCodec();
			} else {
				audioType = videoInfo.getCurAudioTrack().getAudioType();
			}
			dispatchEvent(6600, 0, 0, "",
					new ParamBuilder()
					.put("videocodec", Integer.valueOf(videoInfo.getCurDefinition().getVideoCodec()))
					.put("audiocodec", Integer.valueOf(audioType))
					.put("playtime", Long.valueOf(bufferingTotal))
					.build());
		} while (false);

	}
	
	private void applySelfAdaptive()
	{
		PlaybackStats.SelfAdaptiveResult adaptiveResult = null;
		if (null != eventListeners) {
			adaptiveResult = eventListeners.getSelfAdaptiveResult();
		}
		// Switching only happens when the adaptive result names a definition; playerVideoInfo must
		// be non-null here.
		if ((null != adaptiveResult) && (!TextUtils.isEmpty(adaptiveResult.definition)))
        {
			playerVideoInfo.addConfigMap("self_adaptive", String.valueOf(adaptiveResult.selfAdaptive));
            switchDefinitionCore(userInfo, playerVideoInfo, adaptiveResult.definition, false, adaptiveResult.switchType, 1);
        }
	}
	
	private synchronized void handleRetryMessage(Message msg)
    {
		// arg1 is used as the retry start position.
		switchDefinition2(msg, msg.arg1, false);
    }
	
	private synchronized void handleSystemPlayerError(Message msg) {
		int errorCode = 0;
		Logger.info(logTag, "handleSystemPlayerError, msg.what=" + msg.what
                + ", msg.arg1=" + msg.arg1);
        if (player == null) {
		    Logger.error(logTag, "onError, mediaplayer is null,: " + mgrState);
			return;
        }
		// Only player description id 1 is handled here; other players report through
		// handleSelfPlayerError2.
		if (player.getPlayerDescriptionId() != 1) {
			Logger.error(logTag, "onError, mediaplayer error: " + mgrState);
			return;
		}
		// Errors count only while opening or playing (100004 to 100006).
		if (mgrState != 100004 && mgrState != 100005 && mgrState != 100006) {
			Logger.error(logTag, "onError, state error: " + mgrState);
			return;
		}
		if (isEnded) {
			Logger.warn(logTag, "handleSystemPlayerError, mIsProcessPlayError = " + isEnded + ", ignore it");
			return;
		}
		// Set before any branch so a second error during retry is ignored.
		isEnded = true;

		// retry position in milliseconds: message position, else last played position, else start position
		long startPosition = msg.arg1;
		// Example: arg1 0 with lastPlayPosition 42000 retries at 42000; with both 0 it uses the
		// open start position.
		if (startPosition <= 0) {
			if (lastPlayPosition > 0) {
				startPosition = lastPlayPosition;
			} else {
				startPosition = this.startPosition;
			}
		}

		if (playManager != null) {
			Logger.info(logTag,
                    "system player error, playDWID: "
                            + playId2 + ",isLocalVideo: "
                            + playManager.isPermitForceOnline(playId2)
                            + ", network: "
                            + CpuUtils.getNetworkType(context) + ", isWitched: "
                            + isFirstFrame
                            + ", state: "
                            + mgrState
                            + ", upc: "
                            + TVKCommParams.upc);
		}
		// A locally cached video falls back to online playback only with a usable network and
		// before the first frame.
		if (playManager != null
                && playManager.isPermitForceOnline(playId2)
                && CpuUtils.isNetworkAvailable(context)
                && (1 == CpuUtils.getNetworkClass(context)
                        || 5 == CpuUtils.getNetworkClass(context) || (!TextUtils
                            .isEmpty(TVKCommParams.upc) && TVKCommParams.upcInfo != null))
                && !isFirstFrame) {

			if (playerListener != null) {
				playerListener.onInfo(this, 21, null);
			}
			openLocalVideoByOnline(playerType, startPosition);

		} else if (!CpuUtils.isNetworkAvailable(context)
				&& (playerVideoInfo.getPlayType() == 1
                    || playerVideoInfo.getPlayType() == 5
                    || playerVideoInfo.getPlayType() == 2)) {
			int errCode = 0;
			if (playId2 > 0 && playManager != null) {
				// The proxy error pair overrides the codes passed to notifyError.
				int[] error = parseErrorCode(playId2, "");
                if (error != null) {
                    errCode = error[0];
                    errorCode = error[1];
                }
                playManager.setPlayingState(playId2, 3);
			}

			// For live playback, a past preview window with pending retry reopens through the
			// permission-timeout path; 112112 bypasses this.
			if (playerVideoInfo.getPlayType() == 1
                    && msg.what != 112112) {
				if (netVideoInfo != null
                        && (System.currentTimeMillis() - liveInfoTime)
                                / 1000 > netVideoInfo
                                .getPrePlayTime() && needPrePlayRetry) {
					needPrePlayRetry = false;
					handlePermissionTimeout(null);
				} else {
					notifyError(errCode, errorCode, 0, (int)startPosition, String.valueOf(errorCode), null);
				}
			} else {
				notifyError(200, msg.arg2, errorCode, (int)startPosition, String.valueOf(errorCode), null);
			}
		} else if (isVodPermissionTimeout(startPosition)) {
			Logger.info(logTag,
                    "handleSysPlayerError2(), vod handlePermissionTimeout");
			handlePermissionTimeout(null);
		} else if (playerVideoInfo.getPlayType() == 1
                && netVideoInfo != null
                && (System.currentTimeMillis() - liveInfoTime)
                        / 1000 > netVideoInfo
                        .getPrePlayTime() && needPrePlayRetry) {
			needPrePlayRetry = false;
			handlePermissionTimeout(null);
		} else {
			long preDurationMs = 0;
			if (this.netVideoInfo != null) {
                preDurationMs = this.netVideoInfo.getPrePlayTime() * 1000L;
            }
			// a retry position close enough to the preview end is treated as completion
			if (netVideoInfo != null
					&& netVideoInfo.getPrePlayTime() > 0
					&& startPosition > 0
					&& (preDurationMs == startPosition || preDurationMs
							- startPosition > 0
							&& (preDurationMs / (preDurationMs - startPosition)) > TVKMediaPlayerConfig.PlayerConfig.duration_error_ignore_ratio
									.getValue())) {
				Logger.info(logTag, "switched position is close to Duration,  oncomplete, prePlayTime: "
                        + netVideoInfo.getPrePlayTime());
				Message completeMsg = Message.obtain();
				completeMsg.what = 0;
				handleComplete(completeMsg);
			} else {
                retryPlay(msg, startPosition, 1);
			}
		}
	}
	
	private void switchDefinition2(Message msg, long startPosition, boolean fromError)
    {
        try {
            // HEVC hd first retries the same definition as H.264 before any definition decrease.
            // Null definitions throw and are caught, falling back to normal selection.
            if( netVideoInfo != null
				&& netVideoInfo.getCurDefinition().getDefn().equalsIgnoreCase( "hd" )
                && netVideoInfo.isHevc() )
            {
                definitionQueue = null;
                forceH264 = true;

                // playerState only moves forward to mgrState, never back.
                if(playerState < mgrState)
                    playerState = mgrState;
                // msg.obj, if set, is an Integer ordinal of PlayerState; values at or above
                // STOPPING reset to IDLE.
                if(msg.obj != null && (Integer) msg.obj < ITVKPlayerBase.PlayerState.STOPPING.ordinal())
                    playerState2 = ITVKPlayerBase.PlayerState.values()[(Integer) msg.obj];
                else
                    playerState2 = ITVKPlayerBase.PlayerState.IDLE;

                switchDefinitionAt( netVideoInfo.getCurDefinition().getDefn(), startPosition );
                return;
            }
        }
        catch(RuntimeException e)
        {
            Logger.printException(logTag, e);
        }
        catch(Exception e)
        {
            Logger.printException(logTag, e);
        }

        String nextClarity = null;
        if (playerVideoInfo != null && netVideoInfo != null) {
            // automatic definition decrease unless disabled by config
            String strFlag = playerVideoInfo.getConfigMapValue("decrease_def", "true");
            // Only the exact value "false", ignoring case, disables the decrease; empty or any
            // other value keeps it.
            if (TextUtils.isEmpty(strFlag) || !strFlag.equalsIgnoreCase("false")) {
                if (TVKMediaPlayerConfig.PlayerConfig.switch_def_strategy_optimize.getValue()) {
                    int speed = getDownloadSpeed(3);
                    Logger.info(logTag,
                            "switchDefinition ready, get download speed:"
                                    + speed);
                    nextClarity = DefinitionSelector.selectDefinitionBySpeed( speed, netVideoInfo.getCurDefinition(), netVideoInfo.getDefinitionList(), playerVideoInfo.getPlayType(), netVideoInfo.getPrePlayTime());
                } else {
                    nextClarity = DefinitionSelector.selectDefinition(
                            netVideoInfo.getCurDefinition(), netVideoInfo.getDefinitionList(),
                            playerVideoInfo.getPlayType());
                }
            }
        }

        // From an error the proxy code is still collected and the error reported even when no
        // lower definition exists.
        if (nextClarity != null || fromError) {
            if( TVKMediaPlayerConfig.PlayerConfig.hevc_to_h264_to_sd.getValue() == false )
            {
                try
                {
                    // Unless hevc_to_h264_to_sd is on, live H.264 hd after a prior live play does
                    // not step down and ends in an error.
                    if( netVideoInfo != null
						&& netVideoInfo.getCurDefinition().getDefn().equalsIgnoreCase( "hd" )
                        && netVideoInfo.isHevc() == false && isLivePlayed )
                    {
                        nextClarity = null;
                    }
                }
                catch( Exception e )
                {
                    Logger.error(
                            logTag,
                            e.toString());
                }
            }

            int errorCode = 0;
            int errCode = 0;

            if (playId2 > 0 && playManager != null) {
                Logger.info(logTag, "playRetry, FacadeFactory.getFacade().stopPlay(mPlayID="
                        + playId2);
                String errCodeStr = playManager.getPlayErrorCodeStr(playId2);
                Logger.info(logTag,
                        "playRetry, FacadeFactory.getFacade().stopPlay mPlayID="
                                + playId2 + ", errorcode: " + errCodeStr);
                if (TextUtils.isEmpty(errCodeStr) == false) {
                    // Proxy error string is "module;code"; a code like "12.3" keeps only the part
                    // before the dot. Fewer than two fields leave both codes 0.
                    String[] error = errCodeStr.split(";");
                    if (error.length >= 2) {
                        errorCode = ParseUtils.parseInt(error[0],
                                0);
                        this.errorDetail = error[1];

                        if( TextUtils.isEmpty( error[1] ) == false
                            && error[1].contains( "." ) )
                            {
                                error[1] = error[1].split( "[.]" )[0];
                            }

                        errCode = ParseUtils.parseInt(error[1], 0);
                    }
                }
                // The proxy play is marked with state 3 before retrying or reporting.
                playManager.setPlayingState(playId2,
                        3);
            }

            if (nextClarity == null) {
                // Without a proxy module code, the message's arg2 is reported under type 200.
                if (errorCode == 0) {
                    notifyError(200, msg.arg2, 0, (int)startPosition, String.valueOf(errCode), null);
                } else {
                    notifyError(errorCode, errCode, 0, (int)startPosition, String.valueOf(errCode), null);
                }
            } else {
                definitionQueue = null;

                if (playerState < mgrState)
                    playerState = mgrState;
                if (msg.obj != null && (Integer) msg.obj < ITVKPlayerBase.PlayerState.STOPPING.ordinal())
                    playerState2 = ITVKPlayerBase.PlayerState.values()[(Integer) msg.obj];
                else
                    playerState2 = ITVKPlayerBase.PlayerState.IDLE;

                switchDefinitionAt(nextClarity, startPosition);
            }
        }
    }

	private void resetPlayFlags() {
		buffering = false;
        interActiveFlag = false;
	}

	private void retryPlay(Message msg, long startPosition, int reason) {
		if (null == msg) {
			Logger.info(logTag, "playRetyr, msg=null");
			return;
		}
		int retryPlayerId;
		if( TVKMediaPlayerConfig.PlayerConfig.switch_def_strategy_optimize.getValue() == true )
		{
			retryPlayerId = DefinitionSelector.selectRetryPlayerByMessage( definitionQueue, msg );
		} else {
			retryPlayerId = DefinitionSelector.selectRetryPlayer(definitionQueue);
		}
		// A non-negative id means another player type remains in the queue; otherwise fall back to
		// a definition switch.
		if(retryPlayerId >= 0) { //need retry player
			isLoopVod = true;
			if(playerState < mgrState)
				playerState = mgrState;
			if(msg.obj != null && (Integer) msg.obj < ITVKPlayerBase.PlayerState.STOPPING.ordinal())
				playerState2 = ITVKPlayerBase.PlayerState.values()[(Integer) msg.obj];
			else
				playerState2 = ITVKPlayerBase.PlayerState.IDLE;
			resetPlayFlags();
            dispatchEvent(5701, 0, 0, "",  null);
            if (playerListener != null) {
                playerListener.onInfo(this,  21, null);
            }
            if (playerListener != null) {
                playerListener.onInfo(this,  29,
                        (reason == 0 ? "sys" : "self") + " player retry, err code=" + msg.what);
            }
			Logger.info(logTag, "Try to switchPlayer. Player: " + retryPlayerId + " | startPos:" + startPosition);

			// Only self-player retries (reason 1) for 113009 or 113016 move to the first backup
			// URL.
			if (( 113009 == msg.what || 113016 == msg.what ) &&
                    backupUrls != null && backupUrls.length > 0 && reason == 1) {
				playUrl = backupUrls[0];
			}

			openPlayerWithPosition(retryPlayerId, startPosition);
		} else {
			switchDefinition2(msg, startPosition, true);
		}
	}

    private synchronized void handleSelfPlayerError2(Message msg)
    {
        // Errors before open, after stop, or in 100007 are ignored.
        if ((mgrState == 100001) || (mgrState == 100012) || (mgrState == 100007))
        {
            Logger.error(logTag, "handleSelfPlayerError, state error: " + mgrState);
            return;
        }
        Logger.info(logTag, "Current mMgrState: " + mgrState);
        if (player == null) {
            Logger.error(logTag, "handleSelfPlayerError, mediaplayer is null,: " + mgrState);
            return;
        }
        Logger.info(logTag, "handleSelfPlayerError, stop player.");
        try {
            // The player is stopped even when the error is later ignored as a duplicate.
            player.stopAsync();
        } catch (Exception e) {
            Logger.printException(logTag, e);
        }

        if (isEnded) {
            Logger.warn(logTag, "handleSelfPlayerError, mIsProcessPlayError = " + isEnded + ", ignore it");
            return;
        }

        if (msg == null) {
            Logger.error(logTag, "handleSelfPlayerError, msg is null,: " + mgrState);
            return;
        }

        isEnded = true;

        long breakTime = msg.arg1;
        if (breakTime <= 0) {
            if (lastPlayPosition > 0) {
                breakTime = lastPlayPosition;
            } else {
                breakTime = startPosition;
            }
        }

        // Live error 112107 switches audio to AAC at the break position instead of retrying.
        if (playerVideoInfo.getPlayType() == 1
                && msg.what == 112107) {
            if (playerListener != null) {
                playerListener.onInfo(this, 27, null);
            }
            switchToAac(breakTime);
            return;
        }
        // Unlike the system path, an expired live preview here reopens without returning, so the
        // checks below still run.
        if (playerVideoInfo.getPlayType() == 1
                && msg.what != 112112) {
            if (netVideoInfo != null
                    && (System.currentTimeMillis() - liveInfoTime)
                            / 1000 > netVideoInfo.getPrePlayTime()
                    && needPrePlayRetry) {
                needPrePlayRetry = false;
                handlePermissionTimeout(null);
            }
        } else {
            if (isVodPermissionTimeout(breakTime)) {
                Logger.info(logTag, "handleSelfPlayerError(), vod handlePermissionTimeout");
                handlePermissionTimeout(null);
                return;
            }
        }

        if (playManager != null) {
            Logger.info(logTag,
                    "player error, playDWID: "
                            + playId2 + ",isLocalVideo: "
                            + playManager.isPermitForceOnline(playId2)
                            + ", network: "
                            + CpuUtils.getNetworkType(context)
                            + ", isWitched: "
                            + isFirstFrame
                            + ", upc: "
                            + TVKCommParams.upc);
        }
        // This uses network type where the system-player path uses network class.
        if (playManager != null
                && playManager.isPermitForceOnline(playId2)
                && CpuUtils.isNetworkAvailable(context)
                && (1 == CpuUtils.getNetworkType(context)
                || 5 == CpuUtils.getNetworkType(context) || (!TextUtils
                .isEmpty(TVKCommParams.upc) && TVKCommParams.upcInfo != null))
                && !isFirstFrame) {

            if (playerListener != null) {
                playerListener.onInfo(this, 21, null);
            }
            openLocalVideoByOnline(playerType, breakTime);

        } else if ((preAdState != 200001) && (preAdState != 200006)) {
            //pre-ad is playing, so wait
            Logger.info(logTag, "self player error, ad is playing, so wait");
            if(definitionQueue != null)
                definitionQueue.add(0, Integer.valueOf(playerType));
            mgrState = 100003;
            isEnded = false;
        } else {
            retryPlay(msg, breakTime, 2);
        }
    }

    /*
     * return value:
     * true:play is over while switch player
     * false:has time
     */
    private boolean isVodPermissionTimeout(long breakTime)
    {
        if( TVKMediaPlayerConfig.PlayerConfig.enable_dolby_preview.getValue() )
        {
            if (playerVideoInfo.getPlayType() == 2 || playerVideoInfo.getPlayType() == 3)
            {
                // With Dolby preview on, a positive exem also counts and either the preview end
                // position or the preview time may trigger it. Example: preview end 120 s and
                // break at 115000 ms gives 5000 < 10000, so true.
                if (netVideoInfo != null && (0 < netVideoInfo.getExem() || 2 != netVideoInfo.getSt()) && breakTime >= 0
                        && ((netVideoInfo.getPrePlayEndPos() >= 0 && (netVideoInfo.getPrePlayEndPos() * 1000 - breakTime) < 10000L) ||
                        (netVideoInfo.getPrePlayTime() >= 0 && (netVideoInfo.getPrePlayTime() * 1000 - breakTime) < 10000L)))
                    return true;
            }
        }
        else
        {
            if (playerVideoInfo.getPlayType() == 2 || playerVideoInfo.getPlayType() == 3)
            {
                // Without Dolby preview, only st != 2 and the preview time are used.
                if (netVideoInfo != null && 2 != netVideoInfo.getSt() && breakTime >= 0
                        && netVideoInfo.getPrePlayTime() >= 0 && netVideoInfo.getPrePlayTime() * 1000 - breakTime < 10000L)
                    return true;
            }
        }
        return false;
    }
	
}
