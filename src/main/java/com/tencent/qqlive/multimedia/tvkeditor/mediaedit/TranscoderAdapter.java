/*
 * Wraps a native transcoder behind the MediaEditor interface and drives it with a small state
 * machine held in playerState. A caller opens a source and output path, which creates a handler
 * thread, builds and configures the native wrapper, and starts asynchronous preparation; start,
 * resume and stop then move the state forward. Native events arrive through nativeCallback, are
 * posted to EventHandler on that thread, and are turned into listener events, with every terminal
 * event ending in reset. Extra parameters may be set before or after open; stored ones are
 * replayed each time a new native transcoder is created.
 */
package com.tencent.qqlive.multimedia.tvkeditor.mediaedit;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.CpuUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ThreadManager;
import com.tencent.qqlive.multimedia.tvkeditor.mediaedit.transcodernative.ITVKTranscoderNativeCallback;
import com.tencent.qqlive.multimedia.tvkeditor.mediaedit.transcodernative.TVKTranscoderNativeWrapper;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative.TVKVideoFrameParams;

import java.util.Map;

import lombok.SneakyThrows;

public class TranscoderAdapter implements MediaEditor {
	private Context context;
	private MediaEditor.EditorListener listener;
	private TVKTranscoderNativeWrapper transcoder;
	/**
	 * Native id from the last init; negative values mean init failed.
	 */
	private int transcoderId = 0;
	// 状态: 10001 空闲, 10002 打开中, 10003 已准备, 10004 运行中, 10005 暂停, 10006 结束
	private int playerState = 10001;
	private HandlerThread handlerThread = null;
	private EventHandler handler;

	private long duration = 0; // 文件时长
	/**
	 * Highest percent reported so far; -1 until a valid percent is seen.
	 */
	private int progressPercent = -1; // 播放进度
	/**
	 * Latest value per key, kept across reset so later opens replay them.
	 */
	private SparseArray<ExtraParam> extraParams;
	/**
	 * While true, writeFrame drops frames; on the prepared event it triggers start.
	 */
	private boolean startPending = false;

	public TranscoderAdapter(Context context, MediaEditor.EditorListener listener) {
		super();
		this.context = context;
		this.listener = listener;
	}

	/**
	 * 初始化
	 * 
	 * @param outputPath
	 *            : 输出路径
	 * @param callback
	 *            : 输出回调
	 * @return :编辑器的id
	 */
	public int initTranscoder(String outputPath, ITVKTranscoderNativeCallback callback) {
		// Any of these early -1 returns leaves transcoderId unassigned here; only the native init
		// result sets it.
		if (TextUtils.isEmpty(outputPath) || callback == null) {
			return -1;
		}
		try {
			transcoder = new TVKTranscoderNativeWrapper(context);
		} catch (Exception e) {
			Logger.info("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]",
					"init failed, transcoder is not available, exception:" + e.toString());
			return -1;
		}
		transcoderId = transcoder.initTranscoder(callback);
		// The output path is only pushed once the native side has handed back a usable id.
		if (transcoderId > -1) {
			transcoder.setOutputPath(outputPath);
		}
		Logger.info("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]", "init mTranscoderID:" + transcoderId);
		return transcoderId;
	}

	@Override
	public void setExtraParameters(int key, int value) {
		setExtraParameters(key, value, 0L, 0L);
	}

	/**
	 * 保存额外参数，编辑器已创建时立即下发
	 */
	@Override
	public void setExtraParameters(int key, int value, long param1, long param2) {
		// A repeated key overwrites the earlier entry, so only the last value per key is replayed.
		if (extraParams == null) {
			extraParams = new SparseArray<ExtraParam>();
		}
		ExtraParam extraParam = new ExtraParam(value, param1, param2);
		extraParams.put(key, extraParam);

		// Before open there is no wrapper, so the value is only stored and applied later by
		// applyExtraParameters.
		if (transcoder != null) {
			transcoder.setExtraParameters(key, value, param1, param2);
		}
	}

	@Override
	public void open(int fitType, String videoPath, String outputPath) {
		openWithOptions(fitType, videoPath, outputPath, null);
	}

	/**
	 * Lombok's SneakyThrows lets the checked Exception thrown below escape without a throws
	 * clause.
	 */
	@SneakyThrows
	public void openWithOptions(int fitType, String videoPath, String outputPath, Map<String, String> url360Hd) {
		// Opening is only allowed from idle or ended; every failure path calls reset first, which
		// also clears the listener, so a failed open delivers no later events.
		if (playerState != 10001 && playerState != 10006) {
			reset();
			throw new Exception("player error state: " + playerState);
		}
		if (TextUtils.isEmpty(outputPath)) {
			reset();
			throw new Exception("outputpath is null");
		}
		if (TextUtils.isEmpty(videoPath)) {
			reset();
			throw new Exception("url is null");
		}

		// The handler thread is created once and reused until reset recycles it.
		if (handlerThread == null) {
			try {
				handlerThread = ThreadManager.getInstance().obtainHandlerThread("TVK_MTAdapter");
				handler = new EventHandler(handlerThread.getLooper());
			} catch (Throwable t) {
				reset();
				throw new Exception("thread start failed");
			}
		}
		Logger.info("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]", "openMediaEdit enter");
		// Set before native init so open-failure and prepared events, which only act in the
		// opening state, are accepted.
		playerState = 10002;

		// initTranscoder returns -1 both for bad input and native failure (then no transcoder is
		// left to use).
		transcoderId = initTranscoder(outputPath, nativeCallback);
		if (transcoderId < 0) {
			reset();
			throw new Exception("apply player id failed, may be so error !!");
		}

		this.applyExtraParameters();

		transcoder.setDataSource(videoPath, false);

		// Preparation completes asynchronously; the prepared event (10000) moves the state to
		// 10003.
		int ret = transcoder.prepareAsync();
		if (ret != 0) {
			reset();
			throw new Exception("prepareAsync failed!!");
		}
	}

	@Override
	public int updateDataProperty(String currentUrl) {
		// Only forwards while a session is active (opening through paused); otherwise returns 0
		// without touching the wrapper.
		if (transcoder != null && playerState != 10006 && playerState != 10001) {
			return transcoder.updateDataProperty(currentUrl);
		}
		return 0;
	}

	/**
	 * 开始
	 */
	@Override
	@SneakyThrows
	public void start() {
		// Idle and opening are rejected; prepared starts the native side, and any later state is
		// routed to resume.
		if (playerState <= 10002) {
			Logger.error("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]", "Start failed, state error: " + playerState);
			throw new Exception("Start failed, state error: " + playerState);
		}
		if (playerState == 10003) {
			int ret = transcoder.start();
			if (ret != 0) {
				throw new Exception("start failed!!");
			}
			playerState = 10004;
		} else {
			resume();
		}
	}

	/**
	 * 恢复
	 */
	@SneakyThrows
	private void resume() {
		// Only a paused session is resumed; in running or ended states this just logs and returns.
		if (playerState != 10005) {
			Logger.error("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]", "Resume, state error, state: " + playerState);
			return;
		}
		int ret = transcoder.resume();
		if (ret != 0) {
			throw new Exception("Resume failed!!");
		}
		playerState = 10004;
	}

	/**
	 * 结束
	 */
	@Override
	public void stop() {
		Logger.info("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]", "stopAsync,  id: " + transcoderId);
		if (handler != null) {
			// Runs stopTranscode on the handler thread, after any native events already queued;
			// its IllegalStateException for an idle or ended session is dropped here.
			handler.post(new Runnable() {
				public void run() {
					try {
						stopTranscode();
					} catch (Exception e) {

					}
				}
			});
		}
	}

	/**
	 * 主动去获取当前进度
	 * 
	 * @return
	 */
	@Override
	public int getTranscodePercent() {
		int percent = -1;
		// Example: duration 200000 and position 50000 give 25; if 30 was already reported, 30 is
		// returned, so the value never goes down. With duration 0 the result is -1.
		if (duration > 0) {
			if (transcoder != null) {
				long start = transcoder.getCurrentPosition();
				if (start > 0) {
					percent = (int) ((start * 100) / duration);
				}
			}
			// Values outside 0..100 or below the last report are ignored, keeping the previous
			// percent.
			if (percent >= 0 && percent > progressPercent && percent <= 100) {
				progressPercent = percent;
			}
			percent = progressPercent;
		}
		return percent;
	}

	@Override
	public int writeFrame(byte[] array, int width, int height, int stride, long PTS, int keyframe, int polatype,
			int flags) {
		// Reading the field once means a reset on another thread cannot null it between the check
		// and the call.
		TVKTranscoderNativeWrapper wrapper = transcoder;
		if (wrapper != null && startPending == false) {
			wrapper.setEncoderVideoFrame(array, width, height, stride, PTS, keyframe, polatype, flags);
		}
		return 0;
	}

	/**
	 * 内部函数接口定义 进行真正的Stop操作
	 */
	private void stopTranscode() {
		// Throws for idle or ended sessions; stop catches and ignores this.
		if (playerState == 10006 || playerState == 10001) {
			throw new IllegalStateException("stop, error state: " + playerState);
		}
		// The ended state is set before stopping, so a completion event handled afterwards on this
		// thread does not dispatch 201 a second time.
		playerState = 10006;

		transcoder.stop();

		reset();
	}

	private void applyExtraParameters() {
		// Key 58 carries the device SDK level and is sent before the stored parameters.
		transcoder.setExtraParameters(58, Build.VERSION.SDK_INT, 0L, 0L);

		if (extraParams != null && extraParams.size() > 0) {
			// Parameters stored before the transcoder existed are replayed here, in ascending key
			// order, since setExtraParameters could not send them yet.
			for (int i = 0; i < extraParams.size(); i++) {
				int key = extraParams.keyAt(i);
				ExtraParam extraParam = extraParams.get(key);
				if (extraParam != null) {
					transcoder.setExtraParameters(key, extraParam.value, extraParam.param1, extraParam.param2);
				}
			}

		}

		// Keys 54 and 18 are sent after the replayed values, so they come last for those keys.
		transcoder.setExtraParameters(54, 1, 0L, 0L);

		// 开启多线程软解
		if (TVKMediaPlayerConfig.PlayerConfig.enable_multi_decode_thread.getValue().booleanValue()) {
			transcoder.setExtraParameters(18, CpuUtils.getCpuCoreCount(), 0L, 0L);
		}
	}

	/**
	 * Listener exceptions are caught so one bad callback cannot break event handling on the
	 * handler thread.
	 */
	private void dispatchEvent(int what, int arg1, int arg2, Object obj) {
		try {
			if (listener != null) {
				listener.onEvent(what, arg1, arg2, obj);
			}
		} catch (Throwable t) {
			Logger.printException("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]", t);
		}
	}

	/**
	 * Returns to idle and releases the native wrapper with stop, reset and release in that order;
	 * it also drops the listener, so no events reach the caller until a new adapter is made.
	 */
	private void reset() {
		Logger.info("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]", "Reset ");
		playerState = 10001;
		if (transcoder != null) {
			transcoder.stop();
			transcoder.reset();
			transcoder.release();
		}
		transcoder = null;
		listener = null;

		try {
			if (handlerThread != null) {
				// The thread goes back to ThreadManager instead of quitting, so open obtains a
				// fresh one next time.
				ThreadManager.getInstance().recycle(handlerThread, handler);
				handlerThread = null;
			}
			if (handler != null) {
				handler = null;
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Handles native events on the handler thread; each terminal case sets ended, dispatches one
	 * listener event, then calls reset, which leaves the state idle.
	 */
	private class EventHandler extends Handler {

		public EventHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Logger.info("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]", "mNativeCallback, id: " + msg.what
					+ ", param1: " + msg.arg1 + ", param2: " + msg.arg2);
			switch (msg.what) {
			// Combiner progress is passed on as event 211 with the percent in arg1.
			case 90:
				Logger.info("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]",
						"mNativeCallback handle Combiner_MSG_CombinerPercent");
				dispatchEvent(211, msg.arg1, 0, null);
				break;

			case 150:
			case 12001:
				Logger.error("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]",
						"mNativeCallback handle Unknown error: " + msg.what);
				playerState = 10006;

				dispatchEvent(220, msg.arg1, msg.arg2, null);
				reset();
				break;

			// Open failures only count while opening; in any other state the event is logged and
			// ignored.
			case 151:
			case 152:
			case 153:
			case 12002:
			case 12003:
			case 12007:
				Logger.error("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]",
						"mNativeCallback open failed error: " + msg.what);
				if (playerState != 10002) {
					Logger.error("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]",
							"mNativeCallback handle Transcoder_MSG_ERR_FailedInit state error : " + playerState);
					return;
				} else {
					playerState = 10006;
					dispatchEvent(221, msg.arg1, msg.arg2, null);
					reset();
				}
				break;

			case 10000:
				Logger.info("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]",
						"mNativeCallback handle Transcoder_MSG_Prepared, width: " + msg.arg1 + ", height: " + msg.arg2);
				// A late prepared event after stop or failure is ignored.
				if (10002 != playerState) {
					Logger.info("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]",
							"mNativeCallback handle Transcoder_MSG_Prepared state error : " + playerState);
					return;
				}
				playerState = 10003;
				// Duration is read here so getTranscodePercent has a divisor; before this it stays
				// 0 and the percent is -1.
				duration = transcoder.getDuration();
				// A start requested during opening runs now; if it throws, the caller still
				// receives 202 and the session is reset.
				if (startPending) {
					startPending = false;
					try {
						TranscoderAdapter.this.start();
					} catch (Exception e) {
						Logger.printException("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]", e);
						dispatchEvent(202, msg.arg1, msg.arg2, null);
						reset();
					}
				} else {
					dispatchEvent(202, 0, 0, null);
				}
				break;

			case 10002:
				Logger.info("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]",
						"mNativeCallback handle Transcoder_MSG_Completed");
				// Guards against completing twice when the state is already ended.
				if (10006 != playerState) {
					playerState = 10006;
					dispatchEvent(201, msg.arg1, msg.arg2, null);
					reset();
				}

				break;

			case 11000:
				Logger.info("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]",
						"mNativeCallback handle Transcoder_MSG_OneFrameEncTime");
				// The per-frame encode-time event is forwarded as 210 in every state except
				// running.
				if (10004 != playerState) {
					dispatchEvent(210, msg.arg1, 0, null);
				}
				break;
			case 12004:
				Logger.error("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]",
						"mNativeCallback handle Transcoder_MSG_ERR_Encode ");
				playerState = 10006;
				dispatchEvent(223, msg.arg1, msg.arg2, null);
				reset();
				break;
			case 12005:
				Logger.error("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]",
						"mNativeCallback handle Transcoder_MSG_ERR_Decode_Failed ");
				playerState = 10006;
				dispatchEvent(222, msg.arg1, msg.arg2, null);
				reset();
				break;
			case 12006:
				Logger.error("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]",
						"mNativeCallback handle Transcoder_MSG_ERR_No_Codec ");
				playerState = 10006;
				dispatchEvent(225, msg.arg1, msg.arg2, null);
				reset();
				break;
			case 12008:
				Logger.info("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]",
						"mNativeCallback handle Transcoder_MSG_ERR_Network_Err ");
				// A network error after the session has ended is dropped.
				if (10006 == playerState) {
					return;
				}
				playerState = 10006;
				dispatchEvent(224, msg.arg1, msg.arg2, null);
				reset();
				break;
			default:
				Logger.error("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]",
						"mNativeCallback handle unknow msg: " + msg.what);
			}
		}
	}

	/**
	 * Frame callbacks go straight to the listener on the native calling thread, while onEvent is
	 * queued to the handler; each call re-reads the listener, which is null after reset.
	 */
	ITVKTranscoderNativeCallback nativeCallback = new ITVKTranscoderNativeCallback() {

		@Override
		public void onVideoData_YUV(byte[] dataY, byte[] dataU, byte[] dataV, int strideY, int strideU, int strideV,
				int width, int height, long pts, int insize) {
			if (TranscoderAdapter.this.listener != null) {
				TranscoderAdapter.this.listener.onVideoFrameOut_YUV(dataY, dataU, dataV, strideY, strideU, strideV,
						width, height, pts, insize);
			}
		}

		@Override
		public void onVideoData_multitrack(TVKVideoFrameParams[] paramsArray, long pts, int insize) {
			if (TranscoderAdapter.this.listener != null) {
				TranscoderAdapter.this.listener.onVideoData_multitrack(paramsArray, pts, insize);
			}
		}

		public void onEvent(int event, byte[] data, long param1, long param2) {
			Logger.info("MediaPlayerMgr[TVKMediaTranscoderAdapter.java]",
					"mNativeCallback, id: " + event + ", param1: " + param1 + ", param2: " + param2);
			// 转到内部线程处理
			MessageUtils.sendMessage(handler, event, (int) param1, (int) param2, data);

		}
	};

	/**
	 * Stored value and two extra arguments for one extra-parameter key.
	 */
	private static class ExtraParam {
		public int value;
		public long param1;
		public long param2;

		public ExtraParam(int value, long param1, long param2) {
			super();
			this.value = value;
			this.param1 = param1;
			this.param2 = param2;
		}
	}

}
