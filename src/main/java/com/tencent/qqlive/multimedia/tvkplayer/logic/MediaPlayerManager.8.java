package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.TVKFactoryManager;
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
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;
import com.tencent.qqlive.multimedia.tvkplayer.plugin.PluginManager;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdBreak;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdItem;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdManager2;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PauseAdManager;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.PreAdManager;
import java.util.List;

/**
 * Callable Media Player Class
 * 
 */
@SuppressLint("HandlerLeak")
public class MediaPlayerManager implements ITVKMediaPlayer {

	private PlayerListener mPlayerListener;

	// DOT : 强制切换清晰度的时候，此时不需要重置广告状态
	private boolean mIsIfkeepAdMgr;

	/**
	 * 播放器属性
	 */
	private TVKPlayerVideoView mVideoView;
	private String mLogTag = "MediaPlayerMgr[TVKMediaPlayerManager.java]";

	private Context mContext;
	private AdBreak mPreAdController;

	private PreAdManager mPreAd;
	private AdManager2 mPostAd;
	private PauseAdManager mMidAd;
	// 新插片预贴广告
	private ITVKAdMgr mAdMgr;

	// DOT : 各类广告的状态，控制start()和resume()过程中的行为
	private int mPreAdState = 200001;
	private int mPostAdState = 200001;
	private int mMidAdState = 200001;
	private int mLoopAdState = 200001;

	private List<AdItem> mAdItems2 = null;

	// DOT : 记录当前进度时间
	private long mCurrentPlayMilSec = 0;
	// DOT : 当前状态
	private int mgrState = 100001;

	// 是否通过广告跳过按钮手动跳过广告播放器视频
	private boolean mIsAdSkipped = false;

	// 播放器的播放状态
	private volatile int playerState = 100001;
	private ITVKPlayerBase.PlayerState mPlayerBaseState = ITVKPlayerBase.PlayerState.IDLE;

	private ITVKPlayerBase mMediaPlayer;
	private TVKVideoInfo videoInfo;
	private String mLastUrl = null; // DOT : 上一次播放的url，主要为了seek时复原url使用
	private String[] mbackupUrls = null; // DOT : 上一次播放的备份地址
	private TVKNetVideoInfo netVideoInfo = null;
	private TVKPlayerVideoInfo playerVideoInfo = null; // DOT : 播放信息
	private TVKLiveVideoInfo liveVideoInfo;

	private ITVKMediaPlayer.OnGetUserInfoListener mGetUserInfoListener;
	private TVKUserInfo userInfo = null;

	private int mPlayId = -1;
	private ITVKPlayManager mPlayManager = null;
	private int mLivePlayId = 0;

	private PluginManager pluginManager;
	private PlayerPlugin mSubtitlePlugin = null;
	private PlayerPlugin mBufferPlugin = null;

	private PlayerPlugin mBossCmdReport = null; 	//引用Boss命令字上报插件
	private PlayerPlugin mBossVvReport = null;  	//引用Boss播放上报插件
	private PlayerPlugin mSecondBufferCheckPlugin = null;	// 二次缓冲：联网判定
	private PlayerPlugin cgiPlugin = null;
	private int mBufferingCount = 0;
	private String mCurDefn = "";// 当前播放的definition
	private long mRecordedPosition = 0;
	private long mEndPosition = 0;
	private float mPlaySpeedRatio = -1;
	private long videoPlayCurrentPosition = 0; // 当前播放点
	private int mVideowidth = -1;
	private int mVideoheight = -1;
	private int mFormatType = 0;

	private int mSeekPosition = -1;
	private boolean isSeekingLive = false; // 是否正在seek直播
	private boolean isUsePlaybackTime = true; // seek直播是否常规方式

	// 上报loading
	private boolean isLoadingReport = false;

	// 循环播放视频时使用
	private boolean isLoopVideo = false;
	private boolean isAutomaticallyStart = false; // autoPlay mark flag

	private void startPlay() {
		try {
			mBufferingCount = 2;

			// Because && binds tighter than ||, state 200004 alone enters this branch, while
			// 200003 also needs a non-null mPreAd that reports ready. The null check below covers
			// the 200004 case.
			if (200004 == mPreAdState || 200003 == mPreAdState && null != mPreAd && mPreAd.isAdReady()) {
				// 预贴广告
				mPreAdState = 200005;
				if (null == mPreAd) {
					Logger.error(mLogTag, "StartVideo, adbase is null");
					return;
				}

				Logger.info(mLogTag, "StartVideo pre ad");
				try {
					if (mGetUserInfoListener != null) {
						userInfo = mGetUserInfoListener.onGetUserInfo(this);
					}
					mPreAd.setUserInfo(userInfo);
					mPreAd.start();
					dispatchEvent(502, 0, 0, "", null);
				} catch (Exception e) {
					Logger.printException(mLogTag, e);
				}
			} else if ((200004 == mMidAdState || 200005 == mMidAdState)
					&& null != mMidAd && mMidAd.isAdReady()) {
				mMidAdState = 200005;
				if (null == mMidAd) {
					Logger.error(mLogTag, "StartVideo, mibad is null");
					return;
				}
				mMidAd.start();
			} else if (200004 == mPostAdState && 100007 == mgrState) {
				// 后贴广告
				mPostAdState = 200005;
				if (null == mPostAd) {
					Logger.error(mLogTag, "StartVideo, adbase is null");
					return;
				}
				if (false == mPostAd.isAdReady()) {

				}

				Logger.info(mLogTag, "StartVideo postroll ad");
				if(mGetUserInfoListener != null){
					userInfo = mGetUserInfoListener.onGetUserInfo(this);
				}
				mPostAd.setUserInfo(userInfo);
				mPostAd.start();
			} else if (200001 == mPreAdState || mPreAdState == 200006) {

				// DOT : 视为正常切片播放状态 开始播放
				try {
					if (null == mMediaPlayer) {
						Logger.error(mLogTag, "StartVideo, mMediaPlayer is null");
						return;
					}

					// DOT : 切片开始的时候，关闭其它广告播放状态
					if (null != mPreAd) {
						mPreAd.closeAd();
					}
					if (null != mMidAd) {
						mMidAd.closeAd();
					}

					Logger.info(mLogTag, "StartVideo");

					// mgrState becomes 100006 before start(). resumePlay and seekTo check for this
					// value.
					mgrState = 100006;
					mMediaPlayer.updateRenderSurface(mVideoView);

					mMediaPlayer.start();

					// playerState and mPlayerBaseState change here only for autoplay or loop
					// playback. Otherwise they keep their previous value.
					if (isAutomaticallyStart || isLoopVideo) {
						playerState = 100006;
						mPlayerBaseState = ITVKPlayerBase.PlayerState.STARTED;
					}

					int videowidth, videoheight;
					videowidth = mMediaPlayer.getVideoWidth();
					videoheight = mMediaPlayer.getVideoHeight();
					// Dimensions are cached only when the player reports both as positive.
					// Otherwise the view is sized from the CGI video info, if that info has
					// positive width and height.
					if (videoheight > 0 && videowidth > 0) {
						mVideowidth = videowidth;
						mVideoheight = videoheight;
					} else {
						if (null != mVideoView && null != videoInfo
								&& videoInfo.getWidth() > 0
								&& videoInfo.getHeight() > 0) {
							mVideoView.setFixedSize(videoInfo.getWidth(),
									videoInfo.getHeight());
						}
					}
					if (mVideoView != null && mMediaPlayer!=null){
						dispatchEvent(3000,
								mMediaPlayer.getVideoWidth(),
								mMediaPlayer.getVideoHeight(), "",
								mVideoView);
						if (null != videoInfo
								&& !TextUtils.isEmpty(videoInfo.getAbTestInfo())) {
							mPlayerListener.onInfo(this, 57, null);
						}
					}
					dispatchEvent(
							103,
							null != mMediaPlayer ? mMediaPlayer
									.getVideoWidth() : 0,
							null != mMediaPlayer ? mMediaPlayer
									.getVideoHeight() : 0,
							"",
							new ParamBuilder()
									.put("playstatus", mBufferingCount).build());
					mIsAdSkipped = false;
				} catch (IllegalStateException e) {
					Logger.warn(mLogTag,
							"StartVideo, IllegalStateException happened: "
									+ e.toString());
					// On IllegalStateException the player is paused and then stopped
					// asynchronously, each in its own try, so a failure in one still runs the
					// other. The error is reported after both.
					try {
						if (null != mMediaPlayer) {
							mMediaPlayer.pause();
						}
					} catch (Exception e1) {
						Logger.error(mLogTag, e1.toString());
					}

					try {
						if (null != mMediaPlayer) {
							mMediaPlayer.stopAsync();
						}
					} catch (Exception e1) {
						Logger.printException(mLogTag, e1);
					}

					notifyError(200, 111001, 0, 0, "", null);
				} catch (Exception e) {
					Logger.warn(mLogTag, "StartVideo, Exception happened: "
							+ e.toString());
					Logger.printException(mLogTag, e);
				}
			} else {
				Logger.error(mLogTag,
						"StartVideo, ad state is error, state: " + mPreAdState);
			}
		} catch (Exception e) {
			Logger.printException(mLogTag, e);
		}
	}

	private void resumePlay() {

		try {
			// Any unfinished pre-ad state (200002 to 200005) resumes the ad instead of the
			// content. The early return leaves the content player untouched.
			if (mPreAdState == 200005
					|| mPreAdState == 200002
					|| mPreAdState == 200003
					|| mPreAdState == 200004) {
				if (null == mPreAd) {
					Logger.error(mLogTag, "ResumeVideo, mVideoPreAdBase is null");
					return;
				}

				Logger.info(mLogTag, "ResumeVideo pre ad");

				mPreAd.start();
				return;

			} else if (mMidAdState == 200005) {
				if (null == mMidAd) {
					Logger.error(mLogTag, "ResumeVideo, mMidAdBase is null");
					return;
				}

				Logger.info(mLogTag, "ResumeVideo mid ad");

				mMidAd.start();
				return;

			} else if (mMidAdState == 200004) {
				if (mMidAd != null) {
					mMidAd.closeAd();
				}
			}

			if (mPostAdState == 200005) {
				if (null == mPostAd) {
					Logger.error(mLogTag, "ResumeVideo,  PostrollAd state is error");
					return;
				}

				Logger.info(mLogTag, "ResumeVideo PostrollAd ad");
				mPostAd.start();
				return;

			}
		} catch (Exception e) {
			Logger.printException(mLogTag, e);
		}

		try {
			// The content is resumed only after startPlay has set mgrState to 100006.
			if (null == mMediaPlayer || 100006 != mgrState) {
				String mgs = "ResumeVideo, mMediaPlayer is null or state error: "
						+ mgrState;
				Logger.warn(mLogTag, mgs);
				return;
			}

			Logger.info(mLogTag, "ResumeVideo");
			mMediaPlayer.updateRenderSurface(mVideoView);
			mMediaPlayer.start();

			if(null != mVideoView && null != mMediaPlayer)
			{
				dispatchEvent(3000,
						mMediaPlayer.getVideoWidth(),
						mMediaPlayer.getVideoHeight(), "", mVideoView);
			}

			if (null != mPlayManager) {
				// The second argument is 0 here, against 1 after a seek.
				mPlayManager.setPlayingState(mPlayId, 0);
			}

			if (isAutomaticallyStart || isLoopVideo) {
				playerState = 100006;
				mPlayerBaseState = ITVKPlayerBase.PlayerState.STARTED;
			}

			// 回掉通知
			dispatchEvent(
					105,
					0,
					0,
					"",
					null);
		} catch (Exception e) {
			Logger.printException(mLogTag, e);
		}

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer#stop()
	 */
	@Override
	public void stop() {

		stop(false, false);
	}

	private synchronized void stop(boolean changeDefinition, boolean isChangingDefinition) {

		// isSwitchToOffline can be true only when both flags are true. A plain stop() always
		// passes false to reset.
		boolean isSwitchToOffline = false;
		if (changeDefinition) {
			isSwitchToOffline = isChangingDefinition;
		}

		Logger.info(mLogTag, "Stop, ifSwitchDefinition: "+ changeDefinition + ", curpos: " + videoPlayCurrentPosition);
		// isUsePlaybackTime is restored to true unless this stop is part of a live seek.
		// isSeekingLive is always cleared, so the live-seek marker lasts for one stop only.
		if (!isSeekingLive) {
			isUsePlaybackTime = true;
		}
		isSeekingLive = false;

		// In state 100001 nothing is reported or released, and reset is not called.
		if (100001 == mgrState) {
			Logger.error(mLogTag, "Stop, state error: " + mgrState);
			return;
		}
		try {
			try {
				ParamBuilder params = new ParamBuilder<>();

				// A negative ad position leaves adloadingplayduration out of the report. Otherwise
				// it is converted to seconds, for example 2500 ms becomes 2.5.
				long adStartTime = getAdCurrentPosition();
				if (adStartTime >= 0) {
					params.put("adloadingplayduration",
							(float) (adStartTime / 1000.0f));

				}

				reportBossUserAction(mPlayManager, mPlayId, 107,
						params.put("switchDefn",String.valueOf( changeDefinition))
								.put("reason", 1)
								.put("currentposition",
										getCurrentPosition()).toMap());

				// During a definition switch, the buffer, command-report, CGI, second-buffer and
				// VV plugins are kept so they carry over to the reopened player.
				if (!changeDefinition) {
					pluginManager.removePlugin(mBufferPlugin);
					mBufferPlugin = null;
					pluginManager.removePlugin(mBossCmdReport);
					mBossCmdReport = null;
				}
				// 非切换字段状态，停止
				if (!changeDefinition) {
					if(cgiPlugin!=null){
						pluginManager.removePlugin(cgiPlugin);
						// cgiPlugin is cast to PreloadPlugin, so it must be stored only as that
						// type.
						PreloadPlugin temp=(PreloadPlugin)cgiPlugin;
						temp.release();
						cgiPlugin=null;
					}

					// 二次缓冲网络判定插件，输入为空
					if (TVKMediaPlayerConfig.PlayerConfig.secondbuffer_check_network_enable.getValue()) {
						if (mSecondBufferCheckPlugin != null) {
							pluginManager
									.removePlugin(mSecondBufferCheckPlugin);
							((SecondBufferChecker) mSecondBufferCheckPlugin).setListener(null);
							mSecondBufferCheckPlugin = null;
						}
					}

				}

				// 停止广告的播放
				if (null != mPreAd) {
					Logger.info(mLogTag, "Stop, stop ad");
					Logger.info(mLogTag, "mPreAdState:" + mPreAdState
							+ ", PreAd.getAdCurrentPosition():"
							+ mPreAd.getAdCurrentPosition());

					mPreAd.stopAd();
					mPreAd.release();
				}

				if (!changeDefinition) {
					resetPlayState();
				}
				// This flag records whether the stop was a definition switch.
				mIsIfkeepAdMgr = changeDefinition;

				if (null != mPostAd) {
					mPostAd.closeAd();
					mPostAd.release();
				}
				if (mMidAd != null) {
					mMidAd.stopAd();
					mMidAd.release();
					// Unlike mPreAd and mPostAd, mMidAd is dropped after release, so startPlay and
					// resumePlay skip mid-ad branches until a new one is set.
					mMidAd = null;
				}
				if (null != mAdMgr) {
					mAdMgr.reset();
				}
			} catch (Exception e) {
				Logger.printException(mLogTag, e);
			}

			// DOT : 释放播放器的统计Boss插件
			if (mBossVvReport != null && !changeDefinition) {
				pluginManager.removePlugin(mBossVvReport);
				mBossVvReport = null;
			}

			// With no player, reset still runs so the state is cleared the same way as after a
			// normal stop.
			if (null == mMediaPlayer) {
				Logger.warn(mLogTag, "Stop, Pointer 'mMediaPlayer' is NullPointer!!");

				reset(isSwitchToOffline);
				if (changeDefinition) {
					isLoadingReport = true;
				}
				return;
			}

			long stopPosition = mMediaPlayer.getCurrentPositionMs();
			Logger.info(mLogTag, "Stop, position: " + stopPosition);

			// The config chooses between the blocking stop() and stopAsync().
			if (TVKMediaPlayerConfig.PlayerConfig.stop_timeout_enable.getValue()) {
				mMediaPlayer.stop();
			} else {
				mMediaPlayer.stopAsync();
			}

			// The field is cleared right after stopping so later calls see no player.
			mMediaPlayer = null;

			// The live proxy session is stopped only when the proxy is in use and an id above 0
			// was assigned. The id is then zeroed so it is not stopped twice.
			if(TVKMediaPlayerConfig.PlayerConfig.use_proxy.getValue()
					&& TVKFactoryManager.getPlayManager()!=null&&mLivePlayId>0){
				TVKFactoryManager.getPlayManager().stopLivePlay(mLivePlayId);
				mLivePlayId=0;
			}
			// DOT : 停止之后，重置参数
			reset(isSwitchToOffline);

			if (changeDefinition) {
				isLoadingReport = true;
			}
			return;
		} catch (Exception e) {
			Logger.warn(mLogTag, "Stop, Exception happened: " + e.toString());
			Logger.printException(mLogTag, e);
			reset(isSwitchToOffline);

			if (changeDefinition) {
				isLoadingReport = true;
			}
			return;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer#switchSubtitle
	 * (java.lang.String)
	 */
	@Override
	public void switchSubtitle(String subtitlelang) {
		Logger.info(mLogTag, "switchSubtitle lang:" + subtitlelang);
		// An empty or null language gives dstSub null, which clears the current subtitle.
		if (mgrState == 100001) {
			throw new IllegalStateException("state error, player not running");
		}

		if (this.netVideoInfo == null) {
			throw new IllegalStateException("state error, getvinfo no reponse.");
		}

		if (!TVKPlayerStrategy.isSelfPlayerAvailable(mContext)) {
			Logger.error(mLogTag, "switchSubtitle failed. selfPlayer is not available.");
			return;
		}

		TVKNetVideoInfo.SubTitle dstSub = null;

		if (!TextUtils.isEmpty(subtitlelang)) {
			dstSub = this.netVideoInfo.getSubIndex(subtitlelang);
			if (dstSub == null) {
				throw new IllegalArgumentException(
						"state error, parameter invalid, subLang:"
								+ subtitlelang + ", dstSub:" + dstSub);
			}
		}

		this.netVideoInfo.setCurSubtitle(dstSub);

		// The plugin is started only for the first non-empty subtitle. Later switches, including
		// clearing, go through the event dispatched below.
		if (this.mSubtitlePlugin == null && dstSub != null) {
			startSubtitlePlugin(dstSub, this.netVideoInfo.getVid());
		} else {
			// 改变内容到某一条字幕
			if (mPlayerListener != null) {
				mPlayerListener.onInfo(this, 64, Boolean.TRUE);
			}
			dispatchEvent(6301, 0, 0, null, dstSub);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer#seekTo(int)
	 */
	@Override
	public void seekTo(int msec) {

		seekTo(false,false,msec);
	}

	@Override
	public void seekToAccuratePos(int msesc) {
		seekTo(true,false,msesc);

	}

	@Override
	public void seekToAccuratePosFast(int msesc) {

		seekTo(true,true,msesc);
	}

	private void seekTo(boolean isAccurate, boolean isFastSeek, int msec) {
		Logger.info(mLogTag, "SeekTo, state: " + mgrState
				+ ", position = " + msec + ", isAccurate: " + isAccurate);

		// In these early states the seek is applied directly to an existing player. Without a
		// player, the target goes to mRecordedPosition, which reopenWithUrl passes as the start
		// position.
		if (100001 == mgrState
				|| 100002 == mgrState
				|| 100003 == mgrState
				) {
			// 当前执行动作不屏蔽点播暂停后 seekTo操作
			if (mMediaPlayer != null) {
				try {
					mMediaPlayer.seekTo(msec, isAccurate ? 18 : 2);
				} catch (Exception e) {
					Logger.warn(mLogTag, "SeekTo, Exception happened: " + e.toString());
					Logger.printException(mLogTag,e);
				}

				mSeekPosition = msec;
			} else {
				mRecordedPosition = msec;
			}

			return;
		}

		// Other than the early states above, only 100006 and 100005 accept a seek.
		if (mgrState != 100006
				&& 100005 != mgrState) {
			Logger.error(mLogTag, "SeekTo, state error: " + mgrState);

			return;
		}

		try {
			dispatchEvent(109,
					0,
					0,
					"",
					new ParamBuilder().put("seekpstime", getCurrentPosition() / 1000)
							.put("seeklstime",System.currentTimeMillis())
							.put("seeketime", msec / 1000L)
							.build());

			// For example, with dolby preview off and getPrePlayTime 360, any target of 360000 ms
			// or more stops the player and goes to handlePermissionTimeout. With preview on, a
			// seek outside the start-to-end window does the same.
			boolean ifLimit = netVideoInfo != null
					&& (netVideoInfo.getExem() == 3 || 2 != netVideoInfo.getSt())
							&& (TVKMediaPlayerConfig.PlayerConfig.enable_dolby_preview.getValue() ? (msec >= netVideoInfo.getPrePlayEndPos() * 1000L
							|| msec < netVideoInfo.getPrePlayStartPos() * 1000L)
							: (msec >= netVideoInfo.getPrePlayTime() * 1000L));

			if (ifLimit) {
				Logger.info(mLogTag, "seekTo(), vod handlePermissionTimeout, preplayTime: " + netVideoInfo.getPrePlayTime());
				if (mMediaPlayer != null) {
					try {
						mMediaPlayer.pause();
					} catch (Exception e) {
						Logger.error(mLogTag, e.toString());
					}
					mMediaPlayer.stopAsync();
					mMediaPlayer = null;
				}
				handlePermissionTimeout((Message) null);
				return;
			}

			// 2: 非精确seek, 18: 精确seek, 50: 精确快速seek
			int seekFlag = 2;
			if (isAccurate && isFastSeek) {
				seekFlag = 50;
			} else if (isAccurate) {
				seekFlag = 18;
			}
			// This call sits inside the try, so a null mMediaPlayer ends up in the warning log.
			mMediaPlayer.seekTo(msec, seekFlag);

			if (null != mPlayManager) {
				mPlayManager.setPlayingState(mPlayId, 1);
			}

		} catch (Exception e) {
			Logger.warn(mLogTag, "SeekTo, Exception happened: " + e.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer#seekForLive
	 * (long)
	 */
	@Override
	public void seekForLive(long position) {
		Logger.info(mLogTag, "positionMilSec  == " + position);
		// 0 is ignored. -1 returns from back play to normal live when playbacktime has already
		// been used.
		if (position == 0) {
			return;
		}

		if (100006 != mgrState
				&& 100005 != mgrState
				&& 100012 != mgrState) {
			Logger.error(mLogTag,
					("SeekForLive, state error: " + mgrState));
			return;

		}

		if (null != playerVideoInfo) {
			if (playerVideoInfo.getPlayType() == 1) {
				// A playbacktime supplied by the caller turns off the CGI back-play path for this
				// and later seeks.
				if (null != playerVideoInfo
						.getExtraRequestParamValue("playbacktime", null)) {
					Logger.info(mLogTag, "seekForLive playbacktime for out");
					isUsePlaybackTime = false;
				}

				if (isUsePlaybackTime) {
					isSeekingLive = true;

					// A value longer than 10 digits is treated as milliseconds and divided by
					// 1000. For example, 1234567890123 becomes 1234567890, while 1234567890 is
					// sent as is.
					this.playerVideoInfo.addExtraRequestParamsMap(
							"playbacktime", String.valueOf(position)
									.length() > 10 ? String.valueOf(position
									/ 1000) : String.valueOf(position));

					Logger.info(mLogTag, "seekForLive CGI to back play: "
							+ this.playerVideoInfo.getExtraRequestParamValue(
									"playbacktime", ""));
					reopenWithUrl(null, this.playerVideoInfo);
					// After the first CGI back play, later seeks use wsStreamTimeABS on the URLs
					// instead.
					isUsePlaybackTime = false;
				} else {
					if (position == -1) {
						Logger.info(mLogTag, "seekForLive back to normal");
						this.playerVideoInfo.getExtraRequestParamsMap().remove("playbacktime");
						reopenWithUrl(null, this.playerVideoInfo);
					} else {
						isSeekingLive = true;
						Logger.warn(mLogTag, "seekForLive seek..");
						if (null != liveVideoInfo) {
							if (String.valueOf(position).length() > 10) {
								position /= 1000;
							}

							if (!TextUtils.isEmpty(liveVideoInfo.getPlayUrl())) {
								mLastUrl = this.appendWsStreamTime(
										liveVideoInfo.getPlayUrl(), position);
							}
							if (liveVideoInfo.getBackupUrls() != null
									&& liveVideoInfo.getBackupUrls().length > 0) {
								// Backup URLs are rewritten only when mbackupUrls already exists.
								// It is indexed by the live info's backup count, so both arrays
								// are expected to match in length.
								for (int i = 0; i < liveVideoInfo
										.getBackupUrls().length; i++) {
									if (null != mbackupUrls) {
										mbackupUrls[i] = this
												.appendWsStreamTime(
														liveVideoInfo
																.getBackupUrls()[i],
														position);
									}
								}
							}
						}

						Logger.info(mLogTag, "mLastUrl is " + mLastUrl);
						if (!TextUtils.isEmpty(mLastUrl)) {
							// liveVideoInfo is restored after the reopen because the stop inside
							// it resets manager state.
							TVKLiveVideoInfo temp = liveVideoInfo;
							reopenWithUrl(mLastUrl, this.playerVideoInfo);
							liveVideoInfo = temp;
						} else {
							Logger.warn(mLogTag, "mLastUrl is empty");
						}
					}
				}
			}
		}
	}

	/**
	 * This drops every wsStreamTimeABS pair after the first & and appends the new one. For
	 * example, "a?x=1&wsStreamTimeABS=5&y=2" with 99 gives "a?x=1&y=2&wsStreamTimeABS=99". The
	 * part before the first & is kept as is.
	 */
	private String appendWsStreamTime(String baseUrl, long wsStreamTime) {
		String newUrl = baseUrl;
		if (!TextUtils.isEmpty(baseUrl)) {
			String[] urlArray = baseUrl.split("&");
			newUrl = urlArray[0];
			for (int i = 1; i < urlArray.length; i++) {
				if (!urlArray[i].contains("wsStreamTimeABS")) {
					newUrl = newUrl + "&" + urlArray[i];
				}
			}
		}
		return newUrl + "&wsStreamTimeABS=" + String.valueOf(wsStreamTime);
	}

	private void reopenWithUrl(String playUrl, TVKPlayerVideoInfo videoInfo) {
		// The listener's user info is used when it returns non-null. Otherwise the previous
		// userInfo is kept.
		TVKUserInfo temp = userInfo;
		if (mGetUserInfoListener != null) {
			userInfo = mGetUserInfoListener.onGetUserInfo(this);
			if (userInfo != null) {
				temp = userInfo;
			}
		}
		// These values are copied before stop(true,false) because reset clears them. They are
		// restored afterwards so the reopened player keeps speed, definition, end position and
		// backup URLs.
		final float ratio = mPlaySpeedRatio;
		final String[] lastBackupUrl = mbackupUrls;
		final String definition = mCurDefn;
		final long endpos = mEndPosition;
		final int format = mFormatType;
		// DOT : 停止之前，关闭广告和中间过程状态
		final Context ctx = mContext;
		pause();
		stop(true,false);
		// DOT : 如果停止之后，不保存参数，则拉取CGI无变速
		mPlaySpeedRatio = ratio;
		mbackupUrls = lastBackupUrl;
		mEndPosition = endpos;
		mCurDefn = definition;
		// With a URL, the player reopens directly on it and keeps the format type. Without one, it
		// goes back through the CGI request.
		if (!TextUtils.isEmpty(playUrl)) {
			mFormatType = format;
			openMediaPlayerByUrl(ctx, playUrl, mRecordedPosition, mEndPosition,
					temp, videoInfo);

		} else {
			openMediaPlayer(ctx, temp, videoInfo, mCurDefn, mRecordedPosition,
					mEndPosition);
		}
	}
}
