/*
 * Wraps a native player instance behind the ITVKPlayerBase interface, adding a state machine,
 * setting replay and surface management around it. Settings made through setters are kept in
 * fields and sent straight to the native player when one exists, then replayed by
 * applyExtraParameters on each openPlayerByURL, because every open creates a fresh native
 * instance. The native player reports events on its own thread; nativeCallback turns them into
 * messages on a handler thread, and EventHandler updates playerState and translates each event id
 * into a listener event code. Video output goes either directly to a Surface built from the
 * RenderSurface or, when a MonetProcess is attached, through that process's surface. The stop,
 * completion, timeout and error paths all end in reset(), which releases the native player and
 * handler thread and clears per-session state.
 */
package com.tencent.qqlive.multimedia.tvkplayer.newvideoad.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.CpuUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ThreadManager;
import com.tencent.qqlive.multimedia.tvkmonet.process.MonetProcess;
import com.tencent.qqlive.multimedia.tvkmonet.process.RenderCallback;
import com.tencent.qqlive.multimedia.tvkplayer.imagecapture.ImageCapturer;
import com.tencent.qqlive.multimedia.tvkplayer.imagecapture.callback.CaptureCallback;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.player.RenderSurface;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.capability.CodecCapability;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative.ITVKPlayerNativeCallBack;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative.TVKPlayerNativeWrapper;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative.TVKVideoFrameParams;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class SelfPlayerAdapter implements ITVKPlayerBase
{
  /**
   * Receives every translated event via notifyListener. reset() sets it to null, so after a
   * completion, error or stop the adapter stops reporting until a new callback is set.
   */
  private ITVKPlayerBase.IPlayerBaseCallBack playerCallBack;
  private ITVKPlayerBase.IAVFrameOutCallBack avFrameCallBack;
  private ITVKPlayerBase.IIOReaderCallBack ioReaderCallBack;
  private ITVKPlayerBase.IVideoCaptureCallBack captureCallBack;
  /**
   * openPlayerByURL appends the native player id to this tag once initPlayer succeeds, so log
   * lines from different instances can be told apart.
   */
  private String logTag = "MediaPlayerMgr";
  /**
   * Obtained from ThreadManager on the first open and reused by later opens until reset() hands it
   * back and sets both this and eventHandler to null.
   */
  private HandlerThread playThread = null;
  /**
   * Runs all native events, the buffering and prepare watchdog messages, and the stop runnables,
   * so state changes made from events happen on one thread.
   */
  private EventHandler eventHandler;
  private Surface videoSurface = null;
  private int playerId = 0;
  /**
   * Created anew on each open. reset() clears this field before releasing the old instance, so the
   * many null checks below turn later calls into no-ops instead of touching a released player.
   */
  private TVKPlayerNativeWrapper nativePlayer = null;
  private Context context;
  private Map<String, String> httpHeaders = null;

  /**
   * Keyed by parameter id, so a second call with the same key replaces the first. reset() does not
   * clear it, so stored values are replayed into every later native instance by
   * applyExtraParameters.
   */
  private SparseArray<ExtraParam> extraParams;
  /**
   * Mute, gain, speed and the loop settings below survive reset(); applyExtraParameters sends them
   * to each new native player only when they differ from these defaults.
   */
  private boolean outputMute = false;
  private float audioGain = 1.0F;

  private float playSpeed = 1.0F;

  private boolean loopEnabled = false;
  /**
   * Set to true by setSeekToStartTimeAndLoopBack and never set back, so once that call has been
   * made, later opens replay the loop with that native call rather than with key 17.
   */
  private boolean seekToStartLoopBack = false;

  private long loopStartPosition = 0L;

  private long loopEndPosition = 0L;

  /**
   * 0 until one of the forced-decoder methods runs: 1 after forcedToSoftwareDecoder and 2 after
   * forcedToHardareDecoder. applyExtraParameters turns every value other than 1 into 2, and
   * reset() restores 0.
   */
  private int decoderForce = 0;

  /**
   * Replaced by arg2 of event 30; getPlayerDescriptionId reports 3 when this equals 1 and 2
   * otherwise.
   */
  private int decoderType = 2;
  private ITVKPlayerBase.PLAYER_AVFRAME_TYPE videoFrameOutputType = ITVKPlayerBase.PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_NONE;
  private ITVKPlayerBase.PLAYER_AVFRAME_TYPE audioPcmOutputType = ITVKPlayerBase.PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_NONE;
  /**
   * -1 means not fetched yet. It is filled lazily from the native duration and refreshed on the
   * prepared event and on event 44; reset() does not touch it.
   */
  private long cachedDuration = -1L;
  /**
   * Seeded with the requested start position on open, then replaced by every non-negative position
   * the native player returns; getCurrentPositionMs falls back to it whenever the native player
   * cannot be queried.
   */
  private long lastPosition = -1L;
  private int videoWidth = 0;
  private int videoHeight = 0;
  /**
   * -1 means unknown. It is set by event 34 or read lazily through getLongParam(39) in
   * getVideoRotation, and reset() restores -1.
   */
  private int videoRotation = -1;
  /**
   * Read from native parameter 9 on the prepared event; the value 3 selects the HEVC-specific
   * branches in the prepared and decoder-failure handling, matching the "video/hevc" mapping in
   * getDecodeCap.
   */
  private int codecType = -1;
  /**
   * These six values are copied from onMediaCodecFormatChange and handed to the MonetProcess, both
   * when the format changes and when a process is attached after prepare.
   */
  private int codecFormatParam1 = 0;
  private int codecFormatParam2 = 0;
  private int codecFormatParam3 = 0;
  private int codecFormatParam4 = 0;
  private int codecFormatParam5 = 0;
  private int codecFormatParam6 = 0;

  /**
   * 0 means "use the CPU core count"; the value is only sent to the native player when the
   * multi-decode-thread config is on.
   */
  private int threadCount = 0;

  /**
   * Integer state codes whose order matters: start() rejects anything at or below 10002 and
   * updateRenderSurface treats anything at or below 10003 as not started yet. The code moves it
   * 10001 → 10002 on open, → 10003 on the prepared event, → 10004 after start or resume, → 10005
   * after pause, → 10006 when a stop is requested and → 10007 on stop, completion or error;
   * reset() returns it to 10001.
   */
  private int playerState = 10001;
  /**
   * rotationPending marks that event 34 has arrived; rotationApplied holds whether the render
   * surface accepted the degree. Size-change handling swaps width and height only when both are
   * true.
   */
  private boolean rotationPending = false;
  private boolean rotationApplied = false;
  /**
   * Set only by setConfigMap("offline", ...); while true, getDecodeCap reports software HEVC as
   * supported regardless of resolution. reset() clears it.
   */
  private boolean offlinePlayback = false;

  /**
   * Makes event 12 reach the listener at most once per session; reset() clears it.
   */
  private boolean subtitleStarted = false;

  /**
   * startWhenSurfaceReady defers startInternal until the render surface reports it is created;
   * updateViewPending asks onSurfaceCreated to re-attach the surface to the native player first.
   */
  private boolean startWhenSurfaceReady = false;
  private boolean updateViewPending = false;

  /**
   * Taken from extra parameter key 46. A positive value arms the prepare watchdog (message 63)
   * after prepareAsync; it is kept across reset().
   */
  private int preparedTimeoutMs = -1;

  private MonetProcess monetProcess = null;

  /**
   * Name of the chosen audio track, used as key into audioTracks; openPlayerByURL re-applies that
   * track to the new native player. reset() clears both this and the map.
   */
  private String currentAudioTrackUrl = null;
  private Map<String, AudioTrackInfo> audioTracks = new HashMap();

  /**
   * stopLock guards stopInProgress and stopFinished, which let stopWithTimeout wait on the stop
   * runnable and keep a second overlapping stop from starting.
   */
  private final Object stopLock = new Object();
  private boolean stopFinished = false;
  private boolean stopInProgress = false;

  public SelfPlayerAdapter(Context context)
  {
    this.context = context;
    this.playerState = 10001;
    this.offlinePlayback = false;
  }

  public void setThreadCount(int threadCount)
  {
    this.threadCount = threadCount;
  }

  /**
   * Key 46 is also remembered locally as the prepare timeout, and the value is still forwarded
   * with zero long values like any other integer parameter.
   */
  public void setExtraParameters(int key, int value)
  {
    if (key == 46) {
      this.preparedTimeoutMs = value;
    }
    setExtraParameters(key, value, 0L, 0L);
  }

  /**
   * The value is stored first so it survives into the next native instance, and it is sent right
   * away only when a native player already exists.
   */
  public void setExtraParameters(int key, int value, long longValue1, long longValue2)
  {
    if (this.extraParams == null) {
      this.extraParams = new SparseArray();
    }
    ExtraParam extraParam = new ExtraParam(value, longValue1, longValue2);
    this.extraParams.put(key, extraParam);

    if (this.nativePlayer != null) {
      this.nativePlayer.setExtraIntegerParameters(key, value, longValue1, longValue2);
    }
  }

  /**
   * Stored as a string-type ExtraParam so applyExtraParameters replays it through the string
   * setter.
   */
  public void setExtraParameters(int key, String value1, String value2, String value3, String value4)
  {
    if (this.extraParams == null) {
      this.extraParams = new SparseArray();
    }
    ExtraParam extraParam = new ExtraParam(value1, value2, value3, value4);
    this.extraParams.put(key, extraParam);

    if (this.nativePlayer != null) {
      this.nativePlayer.setExtraStringParameters(key, value1, value2, value3, value4);
    }
  }

  /**
   * Only applyExtraParameters reads this, so it has an effect only if set before openPlayerByURL;
   * reset() restores NONE.
   */
  public void setVideoFrameOutput(ITVKPlayerBase.PLAYER_AVFRAME_TYPE avFrameType)
  {
    this.videoFrameOutputType = avFrameType;
  }

  public void setAudioPcmOutput(ITVKPlayerBase.PLAYER_AVFRAME_TYPE avFrameType)
  {
    this.audioPcmOutputType = avFrameType;
  }

  public void openPlayerByURL(String url, String[] backupUrls, long startPosition, long endPosition) {
    openPlayerByURL(url, backupUrls, startPosition, endPosition, false);
  }

  /**
   * Opens and prepares asynchronously; the call returns once prepareAsync has been issued, and
   * readiness arrives later as event 0 on the handler thread. Every failure resets the adapter and
   * then throws.
   */
  public void openPlayerByURL(String url, String[] backupUrls, long startPosition, long endPosition, boolean sourceFlag)
  {
    try {
      // Opening is only allowed from 10001 or 10007; any other state resets the current session
      // before throwing, so a failed open also ends playback that was in progress.
      if ((this.playerState != 10001) && (this.playerState != 10007)) {
        reset();
        throw new Exception("player error state: " + this.playerState);
      }

      if (TextUtils.isEmpty(url)) {
        reset();
        throw new Exception("url is null");
      }

      // The handler thread is reused when it survived from a previous open; if creating it fails,
      // the adapter is reset and opening aborts.
      if (this.playThread == null) {
        try {
          this.playThread = ThreadManager.getInstance().obtainHandlerThread("TVK_SelfMPAdapt");
          this.eventHandler = new EventHandler(this.playThread.getLooper());
        } catch (Throwable t) {
          reset();
          throw new Exception("thread start failed");
        }
      }
      Logger.info(this.logTag, "OpenPlayerByURL enter");

      this.nativePlayer = new TVKPlayerNativeWrapper(this.context);
      if (this.nativePlayer == null) {
        throw new Exception("TVKPlayerAdapter, create player instance failed");
      }
      //创建播放器成功,初始化状态
      this.playerState = 10002;
      // Until the native player can report positions, getCurrentPositionMs answers with this start
      // position.
      this.lastPosition = startPosition;

      // The native player reports events and frames back through nativeCallback; a negative id
      // means initialisation failed.
      this.playerId = this.nativePlayer.initPlayer(this.nativeCallback, 5);
      if (this.playerId < 0) {
        reset();
        throw new Exception("apply player id failed, may be so error !!");
      }
      this.logTag = (this.logTag + "_" + this.playerId + "[TVKPlayerAdapter.java]");

      // Stored settings are pushed before the data source and prepare, so the native player has
      // them before opening the stream.
      applyExtraParameters();

      this.nativePlayer.setDataSource(url, backupUrls, sourceFlag);
      // Only sent when either bound is positive, so opening at (0, 0) leaves the native default
      // range.
      if ((startPosition > 0L) || (endPosition > 0L)) {
        this.nativePlayer.setStartAndEndPosition(startPosition, endPosition);
      }
      // With this config on, the surface is attached before prepare; otherwise initDecoder
      // attaches it inside startInternal.
      if (TVKMediaPlayerConfig.PlayerConfig.set_surface_before_prepare.getValue().booleanValue()) {
        attachRenderSurface();
      }
      // reset() clears the track map, so this only re-applies a track chosen after the last reset
      // and before this open.
      if (!TextUtils.isEmpty(this.currentAudioTrackUrl)) {
        AudioTrackInfo audioTrackInfo = this.audioTracks.get(this.currentAudioTrackUrl);
        applyAudioTrack(audioTrackInfo);
      }
      if (this.nativePlayer.prepareAsync() != 0) {
        reset();
        throw new Exception("prepareAsync failed!!");
      }

      // Arms message 63 to fire after preparedTimeoutMs; the prepared handler removes it, so it
      // only fires when preparation takes too long.
      if ((this.eventHandler != null) && (TVKMediaPlayerConfig.PlayerConfig.selfplayer_prepared_timeout_enable.getValue().booleanValue()) &&
        (this.preparedTimeoutMs > 0)) {
        this.eventHandler.removeMessages(63);
        MessageUtils.sendMessageDelayed(this.eventHandler, 63, 0, 0, null, this.preparedTimeoutMs);
      }
    } catch (Throwable thrown) {
      // Rethrows the original throwable unchanged, including checked exceptions, even though the
      // method declares none.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * When a MonetProcess is attached the process supplies the decoder surface instead, so this does
   * nothing; it also does nothing until the render surface is ready.
   */
  private void attachRenderSurface()
  {
    if (this.renderSurface == null) {
      Logger.info(this.logTag, "mRenderSurface, is null");
    }

    if ((this.renderSurface == null) || (!this.renderSurface.isSurfaceReady()) || (this.monetProcess != null)) {
      Logger.info(this.logTag, "mRenderSurface, is not ready");
      return;
    }

    // An existing video surface is reused rather than rebuilt.
    if (this.videoSurface == null) {
      this.videoSurface = createVideoSurface(this.renderSurface);
    }

    if (this.nativePlayer != null)
      this.nativePlayer.setVideoSurface(this.videoSurface);
    else
      Logger.info(this.logTag, "mNativePlayer, is null");
  }

  /**
   * Passes the new URLs straight through without a state check; it is a no-op before open or after
   * reset.
   */
  public void switchDefForURL(String url, String[] backupUrls)
  {
    Logger.info(this.logTag, "switchDefForURL, state: " + this.playerState);
    if (this.nativePlayer != null)
      this.nativePlayer.switchDefDataSource(url, backupUrls);
  }

  /**
   * Switches the display target. Exceptions are logged rather than thrown, so callers get no
   * failure signal.
   */
  public void updateRenderSurface(RenderSurface surface)
  {
    try {
      if (this.renderSurface == surface) {
        Logger.info(this.logTag, "updateRenderSurface, is the same");
      } else {
        Logger.info(this.logTag, "updateRenderSurface:" + this.playerState);

        // Before playback has started and with no start waiting, only the reference is stored;
        // initDecoder in startInternal will attach it when playback starts.
        if ((this.playerState <= 10003) && (!this.startWhenSurfaceReady)) {
          this.renderSurface = surface;

          Logger.info(this.logTag, "mState, <= PLAYERSTATE_PREPARED && !mIsNeedStartWhenSurfaceCreated:" + this.startWhenSurfaceReady);

          return;
        }

        // The old surface's callback is removed so a late onSurfaceCreated from it cannot trigger
        // a start or re-attach.
        if (this.renderSurface != null) {
          this.renderSurface.removeSurfaceCallBack(this.renderSurfaceCallBack);
        }
        this.renderSurface = surface;

        // Without a native player only the reference is updated; the surface is attached on the
        // next open or start.
        if (this.nativePlayer != null) {
          if (this.monetProcess != null) {
            this.monetProcess.setPlayer(this.renderSurface);
          }
          if (this.renderSurface != null) {
            // The new surface gets the current aspect ratio and video size before any frame is
            // drawn into it.
            applyFixedSize(this.renderSurface);

            // A surface that is not ready yet is remembered via updateViewPending and attached
            // later in onSurfaceCreated.
            if (!this.renderSurface.isSurfaceReady()) {
              this.updateViewPending = true;
              Logger.error(this.logTag, "updateRenderSurface, surface not ready, so wait, : " + this.playerState);

              this.renderSurface.addSurfaceCallBack(this.renderSurfaceCallBack);
            } else {
              updateRenderSurfaceInternal(this.renderSurface);
              // A start that was waiting for a surface runs now, because the new surface is
              // already usable; a failure there is only logged.
              if (this.startWhenSurfaceReady) {
                this.startWhenSurfaceReady = false;
                try {
                  Logger.error(this.logTag, "updateRenderSurface, start_inner");
                  startInternal();
                } catch (Exception e) {
                  Logger.warn(this.logTag, e.toString());
                }
              }
            }
          } else {
            // A null surface goes through the same path, which clears the native player's output
            // surface.
            updateRenderSurfaceInternal(this.renderSurface);
            if (this.startWhenSurfaceReady) {
              this.startWhenSurfaceReady = false;
              try {
                Logger.error(this.logTag, "updateRenderSurface, start_inner");
                startInternal();
              } catch (Exception e) {
                Logger.warn(this.logTag, e.toString());
              }
            }
          }
        }
      }
    } catch (Exception e) {
      Logger.printException(this.logTag, e);
    }
  }

  /**
   * Runs once per open, right after initPlayer. Later calls win for the same key, so the order
   * matters: the two device defaults come first, then the caller's stored parameters, then the
   * frame-output, thread, skip and loop settings, which override any stored value with the same
   * key.
   */
  private void applyExtraParameters()
  {
    // The native side is given the platform SDK level under key 58.
    this.nativePlayer.setExtraIntegerParameters(58, Build.VERSION.SDK_INT, 0L, 0L);

    // Key 59 is enabled either by config or for one specific device model.
    if ((TVKMediaPlayerConfig.PlayerConfig.mediacodec_set_input_buffer_size.getValue().booleanValue()) || ((!TextUtils.isEmpty(Build.MODEL)) && (Build.MODEL.equals("vivo X5L")))) {
      this.nativePlayer.setExtraIntegerParameters(59, 1, 0L, 0L);
    }

    if ((this.extraParams != null) && (this.extraParams.size() > 0)) {
      // Each stored parameter is replayed through the setter matching its type; entries of any
      // other type are skipped.
      for (int i = 0; i < this.extraParams.size(); i++) {
        int key = this.extraParams.keyAt(i);
        ExtraParam extraParam = this.extraParams.get(key);
        if (extraParam != null) {
          if (extraParam.getParamType() == 0) {
            this.nativePlayer.setExtraIntegerParameters(key, extraParam.intValue, extraParam.longValue1, extraParam.longValue2);
          }
          else if (extraParam.getParamType() == 1) {
            this.nativePlayer.setExtraStringParameters(key, extraParam.stringValue1, extraParam.stringValue2, extraParam.stringValue3, extraParam.stringValue4);
          }
        }
      }

    }

    // RGB565 and YUV output set the same three keys and differ only in the value under key 32 (3
    // versus 2).
    if (this.videoFrameOutputType == ITVKPlayerBase.PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_V_RGB565) {
      this.nativePlayer.setExtraIntegerParameters(54, 1, 0L, 0L);

      this.nativePlayer.setExtraIntegerParameters(62, 0, 0L, 0L);
      this.nativePlayer.setExtraIntegerParameters(75, 1, 0L, 0L);

      this.nativePlayer.setExtraIntegerParameters(32, 3, 0L, 0L);
    }
    else if (this.videoFrameOutputType == ITVKPlayerBase.PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_V_YUV) {
      this.nativePlayer.setExtraIntegerParameters(54, 1, 0L, 0L);

      this.nativePlayer.setExtraIntegerParameters(62, 0, 0L, 0L);
      this.nativePlayer.setExtraIntegerParameters(75, 1, 0L, 0L);

      this.nativePlayer.setExtraIntegerParameters(32, 2, 0L, 0L);
    }

    // PCM audio frames are requested only for the A_PCM type; frames then arrive through
    // onAudioData_PCM.
    if (this.audioPcmOutputType == ITVKPlayerBase.PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_A_PCM) {
      this.nativePlayer.setExtraIntegerParameters(76, 1, 0L, 0L);
    }

    // A caller-supplied count wins; with threadCount 0 on an eight-core device the count is 8.
    int count = this.threadCount > 0 ? this.threadCount : CpuUtils.getCpuCoreCount();
    Logger.info(this.logTag, "set thread count, : " + count);

    if (TVKMediaPlayerConfig.PlayerConfig.enable_multi_decode_thread.getValue().booleanValue()) {
      this.nativePlayer.setExtraIntegerParameters(18, count, 0L, 0L);
    }

    if ((TVKMediaPlayerConfig.PlayerConfig.skip_max_frame.getValue().intValue() > 0) && (TVKMediaPlayerConfig.PlayerConfig.skip_internal_time.getValue().intValue() > 0)) {
      // The interval config is multiplied by 1000 before it is sent: a setting of 2 goes out as
      // 2000 in the first long value. Both configs must be positive for either key to be sent.
      this.nativePlayer.setExtraIntegerParameters(64, 0, TVKMediaPlayerConfig.PlayerConfig.skip_internal_time.getValue().intValue() * 1000, 0L);

      this.nativePlayer.setExtraIntegerParameters(63, TVKMediaPlayerConfig.PlayerConfig.skip_max_frame.getValue().intValue(), 0L, 0L);
    }

    applyHttpHeaders();

    if (this.playSpeed != 1.0F) {
      this.nativePlayer.setPlaySpeedRatio(this.playSpeed);
    }

    if (this.outputMute) {
      this.nativePlayer.setAudioOutputMute(this.outputMute);
    }

    if (this.audioGain != 1.0F) {
      this.nativePlayer.setAudioVolumeGain(this.audioGain);
    }

    // Only an enabled loop is replayed; the seek-to-start variant is used once
    // setSeekToStartTimeAndLoopBack has been called, otherwise the plain key 17 form.
    if (this.loopEnabled) {
      if (this.seekToStartLoopBack)
        this.nativePlayer.setSeekToStartTimeAndLoopBack(this.loopEnabled, this.loopStartPosition, this.loopEndPosition);
      else {
        this.nativePlayer.setExtraIntegerParameters(17, this.loopEnabled ? 1 : 0, this.loopStartPosition, this.loopEndPosition);
      }
    }

    // Afterwards decoderForce is 1 or 2, never 0. With 2, getDecodeCap reports the software path
    // as unsupported, so unless forcedToSoftwareDecoder was called, only hardware decoding passes
    // its checks.
    if (this.decoderForce != 1) {
      this.nativePlayer.setExtraIntegerParameters(91, 0, 0L, 0L);
      this.decoderForce = 2;
    }
    else {
      this.nativePlayer.setExtraIntegerParameters(91, 1, 0L, 0L);
    }
  }

  /**
   * Accepted from 10003 (first start) or later; states 10001 and 10002 throw. With no render
   * surface at all, playback starts at once.
   */
  public void start()
  {
    try {
      if (this.playerState <= 10002) {
        Logger.error(this.logTag, "Start failed, state error: " + this.playerState);
        throw new Exception("Start failed, state error: " + this.playerState);
      }

      // A surface that exists but is not ready defers the start: the callback registered here runs
      // startInternal from onSurfaceCreated.
      if ((this.renderSurface != null) && (!this.renderSurface.isSurfaceReady())) {
        this.startWhenSurfaceReady = true;
        Logger.error(this.logTag, "start, surface not ready, so wait, : " + this.playerState);

        this.renderSurface.addSurfaceCallBack(this.renderSurfaceCallBack);
      }
      else
      {
        startInternal();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Ignored unless the state is 10004, so pausing twice or before start does nothing.
   */
  public void pause()
  {
    if (this.playerState != 10004) {
      return;
    }

    int ret;
    try {
      ret = this.nativePlayer.pause();
    }
    catch (Throwable t) {
      Logger.printException(this.logTag, t);
      return;
    }

    // A negative native result leaves the state at 10004 and is only logged.
    if (ret < 0) {
      Logger.error(this.logTag, "pause, fail, ret= " + ret);
    } else {
      this.playerState = 10005;
      // Cancelling message 61 keeps the buffering watchdog from firing while the user has paused.
      if ((this.eventHandler != null) && (TVKMediaPlayerConfig.PlayerConfig.buffer_timeout_1080.getValue().intValue() > 0))
        this.eventHandler.removeMessages(61);
    }
  }

  /**
   * Runs the stop on another thread and waits for it only a bounded time, so a native stop that
   * hangs cannot block the caller indefinitely.
   */
  private void stopWithTimeout()
  {
    synchronized (this.stopLock) {
      // A stop already in progress makes this return at once; reset() clears the flag, which
      // allows the next stop.
      if (this.stopInProgress) {
        return;
      }
      this.stopInProgress = true;
      this.stopFinished = false;
      // postAtFrontOfQueue runs the stop ahead of native events already queued on the handler
      // thread.
      if (this.eventHandler != null)
        this.eventHandler.postAtFrontOfQueue(new Runnable()
        {
          public void run()
          {
            // Exceptions from stopInternal, including its state check, are dropped; only
            // completion is signalled.
            try {
              SelfPlayerAdapter.this.stopInternal();
            }
            catch (Exception e) {
            }
            // The runnable must take stopLock before it notifies; the caller holds that lock until
            // wait releases it, so the notification cannot arrive before the caller is waiting.
            synchronized (SelfPlayerAdapter.this.stopLock) {
              SelfPlayerAdapter.this.stopFinished = true;
              SelfPlayerAdapter.this.stopLock.notify();
            }
          }
        });
      else
        new Thread(new Runnable()
        {
          public void run() {
            try {
              SelfPlayerAdapter.this.stopInternal();
            }
            catch (Exception e) {
            }
            synchronized (SelfPlayerAdapter.this.stopLock) {
              SelfPlayerAdapter.this.stopFinished = true;
              SelfPlayerAdapter.this.stopLock.notify();
            }
          }
        }).start();
      // wait at most two rounds of one second for the stop to finish
      int retries = 2;
      while (!this.stopFinished) {
        retries--;
        if (retries < 0) {
          break;
        }
        try {
          // wait releases stopLock so the stop runnable can enter; an interrupt is logged and
          // still uses up one of the rounds.
          this.stopLock.wait(1000L);
        } catch (InterruptedException e) {
          Logger.printException(this.logTag, e);
        }
      }
    }
  }

  /**
   * Unless idle or stopped, marks stopping (10006) first, so queries that check the state stop
   * calling into the native player while the stop runs. The Monet process is told before the native stop. The stop is
   * synchronous unless the config enables the bounded wait.
   */
  public void stop()
  {
    if ((this.playerState != 10001) && (this.playerState != 10007)) {
      // Only a session that has left 10001/10007 is marked 10006; an idle adapter keeps its state
      // and stopInternal then rejects it, which the catch below logs.
      this.playerState = 10006;
    }
    if (this.monetProcess != null) {
      this.monetProcess.prepareStop();
    }
    try
    {
      if (TVKMediaPlayerConfig.PlayerConfig.stop_timeout_enable.getValue().booleanValue())
        stopWithTimeout();
      else
        stopInternal();
    }
    catch (Exception e) {
      Logger.printException(this.logTag, e);
    }
  }

  /**
   * Queues the stop behind already pending events rather than ahead of them. With no handler
   * thread nothing is stopped.
   */
  public void stopAsync()
  {
    Logger.info(this.logTag, "stopAsync,  id: " + this.playerId);
    // The state is changed on the calling thread, so getters report stopping at once even though
    // the native stop runs later.
    if ((this.playerState != 10001) && (this.playerState != 10007)) {
      this.playerState = 10006;
    }
    if (this.monetProcess != null) {
      this.monetProcess.prepareStop();
    }
    if (this.eventHandler != null)
      this.eventHandler.post(new Runnable()
      {
        public void run() {
          try {
            SelfPlayerAdapter.this.stopInternal();
          }
          catch (Exception e) {
            Logger.printException(SelfPlayerAdapter.this.logTag, e);
          }
        }
      });
  }

  /**
   * Callers catch this method's IllegalStateException; the stop paths call it from states 10001 or
   * 10007, where there is nothing to stop.
   */
  private void stopInternal()
  {
    if ((this.playerState == 10007) || (this.playerState == 10001)) {
      throw new IllegalStateException("stop, error state: " + this.playerState);
    }
    // The state becomes 10007 before the native stop, so completion events produced by the stop
    // are ignored by the handler's 10007 checks.
    this.playerState = 10007;
    this.nativePlayer.stop();

    // reset() releases the native player, the handler thread and the per-session state.
    reset();
  }

  /**
   * Positions are handed to the native player as given; completion arrives later as event 2 and is
   * forwarded as listener event 1.
   */
  public void seekTo(int position, int mode)
  {
    Logger.info(this.logTag, "In selfplayer SeekTo, value= " + position + " mode= " + mode + ", mState = " + this.playerState);

    // The duration is cached before the seek so getDurationMs keeps answering after the seek
    // without another native query.
    if (this.cachedDuration < 0L) {
      this.cachedDuration = this.nativePlayer.getDuration();
    }
    int previousState = this.playerState;
    // Seeking is allowed only in 10003, 10004 and 10005; a negative native result is turned into
    // an IllegalStateException carrying that code.
    if ((this.playerState != 10004) && (this.playerState != 10005) && (this.playerState != 10003)) {
      throw new IllegalStateException("error state: " + this.playerState);
    }
    int ret = this.nativePlayer.seekTo(position, mode);
    if (ret < 0) {
      this.playerState = previousState;
      Logger.error(this.logTag, "seekTo, fail, ret= " + ret);
      throw new IllegalStateException("seekTo fail: " + ret);
    }
  }

  public void seekToNextClip()
  {
    Logger.info(this.logTag, "In selfplayer seekToNextClip, mState = " + this.playerState);

    // Same allowed states as seekTo; the native result is negative on failure.
    if ((this.playerState != 10004) && (this.playerState != 10005) && (this.playerState != 10003)) {
      throw new IllegalStateException("error state: " + this.playerState);
    }
    if (this.cachedDuration < 0L) {
      this.cachedDuration = this.nativePlayer.getDuration();
    }
    if (this.nativePlayer != null) {
      int ret = this.nativePlayer.seekToNextClip();
      if (ret < 0) {
        Logger.error(this.logTag, "seekToNextClip, fail, ret= " + ret);
        throw new IllegalStateException("seekToNextClip fail: " + ret);
      }
    }
  }

  /**
   * The ratio is stored so the next open replays it; -1 is returned when there is no native player
   * to apply it to.
   */
  public int setPlaySpeedRatio(float ratio)
  {
    Logger.info(this.logTag, "setPlaySpeedRatio:" + ratio);
    this.playSpeed = ratio;

    if (this.nativePlayer != null) {
      return this.nativePlayer.setPlaySpeedRatio(ratio);
    }
    return -1;
  }

  public void setStartAndEndPosition(long startPosition, long endPosition)
  {
    // Sent when either bound is non-negative: (-1, -1) is dropped, (0, -1) is sent. The range is
    // not stored, so it is not replayed on a later open.
    if (((startPosition >= 0L) || (endPosition >= 0L)) &&
      (this.nativePlayer != null))
      this.nativePlayer.setStartAndEndPosition(startPosition, endPosition);
  }

  /**
   * Returns the cached duration, or 0 when neither the cache nor the native player has a
   * non-negative value; the first non-negative native value is cached.
   */
  public long getDurationMs()
  {
    long duration = 0L;
    if (this.cachedDuration >= 0L) {
      duration = this.cachedDuration;
    } else {
      if (this.nativePlayer != null)
        this.cachedDuration = this.nativePlayer.getDuration();
      if (this.cachedDuration >= 0L) {
        duration = this.cachedDuration;
      }
    }
    return duration;
  }

  /**
   * Always returns lastPosition after updating it, so a negative read, an exception or a
   * disallowed state repeats the last known value.
   */
  public long getCurrentPositionMs()
  {
    long position = -1L;
    try {
      // The native player is not queried before prepare (10001–10003) or while stopping or stopped
      // (10006, 10007).
      if ((this.nativePlayer == null) || (this.playerState == 10001) || (this.playerState == 10002) || (this.playerState == 10006) || (this.playerState == 10007) || (this.playerState == 10003))
      {
        return this.lastPosition;
      }

      position = this.nativePlayer.getCurrentPosition();
      if (position >= 0L) {
        this.lastPosition = position;
      }
    } catch (Throwable t) {
    }
    // Both branches end by returning lastPosition; the first only adds a log line when the
    // position exceeds a known positive duration.
    if ((position > this.cachedDuration) && (this.cachedDuration > 0L))
    {
      Logger.error(this.logTag, "getCurrentPositionMs, position Error=" + position + ", use lastpostion: " + this.lastPosition + ", duration: " + this.cachedDuration);

      position = this.lastPosition;
    }
    else {
      if (position >= 0L) {
        this.lastPosition = position;
      }
      position = this.lastPosition;
    }

    return position;
  }

  public String getHlsTagInfo(String tag)
  {
    return this.nativePlayer != null ? this.nativePlayer.getHlsTagInfo(tag) : "";
  }

  public long getPlayerBufferLenMs()
  {
    // 0 is returned without a native call while stopping, stopped or reset.
    if ((this.nativePlayer != null) && (this.playerState != 10006) && (this.playerState != 10007) && (this.playerState != 10001))
    {
      return this.nativePlayer.getPlayerBufferLenMs();
    }

    return 0L;
  }

  public long getPlayerBufferedDataSize()
  {
    if ((this.nativePlayer != null) && (this.playerState != 10006) && (this.playerState != 10007) && (this.playerState != 10001))
    {
      return this.nativePlayer.getPlayerBufferedDataSize();
    }

    return 0L;
  }

  public int getPlayingSliceNO()
  {
    return this.nativePlayer != null ? this.nativePlayer.getPlayingSliceNO() : 0;
  }

  public int getLastErrNO()
  {
    return this.nativePlayer != null ? this.nativePlayer.getLastErrNO() : 0;
  }

  public int getVideoWidth()
  {
    return this.videoWidth;
  }

  public int getVideoHeight()
  {
    return this.videoHeight;
  }

  /**
   * Returns the cached rotation, otherwise queries native parameter 39 once the player has left
   * 10001/10002 and before 10007, caching the result; 0 when it cannot be found.
   */
  public int getVideoRotation()
  {
    int rotation = 0;
    if (this.videoRotation != -1)
      rotation = this.videoRotation;
    else if ((this.nativePlayer != null) && (this.playerState != 10007) && (this.playerState != 10002) && (this.playerState != 10001))
    {
      rotation = (int)this.nativePlayer.getLongParam(39);
      this.videoRotation = rotation;
    }
    return rotation;
  }

  public boolean isPlaying()
  {
    return this.playerState == 10004;
  }

  public boolean isPausing()
  {
    return 10005 == this.playerState;
  }

  /**
   * Maps decoderType, which event 30 sets: 1 gives 3, anything else gives 2.
   */
  public int getPlayerDescriptionId()
  {
    return this.decoderType == 1 ? 3 : 2;
  }

  public void setPlayerCallBack(ITVKPlayerBase.IPlayerBaseCallBack callBack)
  {
    this.playerCallBack = callBack;
  }

  public void setAVFrameOutCallBack(ITVKPlayerBase.IAVFrameOutCallBack callBack)
  {
    this.avFrameCallBack = callBack;
  }

  public void setIOReaderCallBack(ITVKPlayerBase.IIOReaderCallBack callBack)
  {
    this.ioReaderCallBack = callBack;
  }

  public void setVideoCaptureCallBack(ITVKPlayerBase.IVideoCaptureCallBack callBack)
  {
    this.captureCallBack = callBack;
  }

  //强制软解
  public void forcedToSoftwareDecoder()
  {
    this.decoderForce = 1;
  }

  //强制硬解
  public void forcedToHardareDecoder()
  {
    this.decoderForce = 2;
  }

  /**
   * Percentage of the duration covered by position plus buffered length: position 10000 ms, buffer
   * 5000 ms and duration 60000 ms give 15000 × 100 / 60000 = 25. A zero duration gives 0.
   */
  public int getBufferPercent()
  {
    long bufferedEnd = getPlayerBufferLenMs() + getCurrentPositionMs();
    long duration = getDurationMs();

    int percent = 0;
    if (duration != 0L) {
      percent = (int)((double)(100L * bufferedEnd) / duration);
    }
    return percent;
  }

  /**
   * The flag is stored for replay on the next open and always reported as success.
   */
  public boolean setOutputMute(boolean mute)
  {
    Logger.info(this.logTag, "setOutputMute: " + mute);
    this.outputMute = mute;
    if (this.nativePlayer != null) {
      this.nativePlayer.setAudioOutputMute(mute);
    }

    return true;
  }

  /**
   * Stored for replay on the next open; applied immediately when a native player exists.
   */
  public void setAudioGainRatio(float gain)
  {
    Logger.info(this.logTag, "setAudioGainRatio: " + gain);
    this.audioGain = gain;
    if (this.nativePlayer != null)
      this.nativePlayer.setAudioVolumeGain(gain);
  }

  /**
   * Selects an external audio track by name. An empty name switches back to the default track
   * (-1); a non-empty name needs a non-empty URL.
   */
  public void switchAudioTrackForURL(String trackName, String audioUrl)
  {
    // Proceeds when the name is empty (switch off) or the URL is present; a named track with an
    // empty URL is rejected with a log line.
    if ((TextUtils.isEmpty(trackName)) || (!TextUtils.isEmpty(audioUrl))) {
      Logger.info(this.logTag, "switchAudioTrackForURL, state: " + this.playerState + ", switch to track:" + trackName + ", audioUrl:" + audioUrl);

      this.currentAudioTrackUrl = trackName;
      if ((TextUtils.isEmpty(trackName)) && (this.nativePlayer != null)) {
        this.nativePlayer.switchAudioTrack(-1);
        return;
      }

      AudioTrackInfo audioTrackInfo;
      // A new name gets an entry whose id is -1, so applyAudioTrack registers it with the native
      // player; without a native player the entry waits for openPlayerByURL.
      if (!this.audioTracks.containsKey(trackName)) {
        audioTrackInfo = new AudioTrackInfo();
        audioTrackInfo.trackUrl = audioUrl;
        this.audioTracks.put(trackName, audioTrackInfo);
      } else {
        audioTrackInfo = this.audioTracks.get(trackName);
        // When a known name gets a different URL, the old native track is removed and the id reset
        // to -1 so the new URL is added on apply.
        if (!audioUrl.equals(audioTrackInfo.trackUrl)) {
          audioTrackInfo.trackUrl = audioUrl;
          if (this.nativePlayer != null) this.nativePlayer.removeAudioTrack(audioTrackInfo.trackId);
          audioTrackInfo.trackId = -1;
        }

      }

      applyAudioTrack(audioTrackInfo);
    }
    else {
      Logger.error(this.logTag, "switchAudioTrackForURL , audioUrl is null! ");
    }
  }

  /**
   * Registers the track with the native player on first use and caches the returned id; a failed
   * add leaves the id at -1, so the next apply retries.
   */
  private void applyAudioTrack(AudioTrackInfo audioTrackInfo) {
    if (audioTrackInfo == null) {
      Logger.error(this.logTag, "switchAudioTrack,  audioTrackPlayInfo is null");
      return;
    }

    if (this.nativePlayer != null) {
      if (audioTrackInfo.trackId == -1) {
        int trackId = this.nativePlayer.addAudioTrack(audioTrackInfo.trackUrl);
        if (trackId < 0) {
          Logger.error(this.logTag, "switchAudioTrackForURL, addAudioTrack failed, trackUrl:" + audioTrackInfo.trackUrl);
          return;
        }
        audioTrackInfo.trackId = trackId;
      }

      if (this.nativePlayer.switchAudioTrack(audioTrackInfo.trackId) < 0) {
        Logger.error(this.logTag, "switchAudioTrackForURL, switchAudioTrack failed, trackID:" + audioTrackInfo.trackId);
      }
    } else {
      Logger.info(this.logTag, "switchAudioTrackForURL,  mNativePlayer is null, switch audiotrack later");
    }
  }

  /**
   * The range and flag are kept for replay on the next open; key 17 carries the flag as 1 or 0
   * with the start and end in the two long values.
   */
  public void setLoopback(boolean loop, long startPosition, long endPosition)
  {
    Logger.info(this.logTag, "setLoopback:" + loop + "loopStartPosition:" + startPosition + "loopEndPosition:" + endPosition);
    this.loopStartPosition = startPosition;
    this.loopEndPosition = endPosition;
    this.loopEnabled = loop;
    if (this.nativePlayer != null)
      try {
        this.nativePlayer.setExtraIntegerParameters(17, loop ? 1 : 0, startPosition, endPosition);
      }
      catch (Exception e)
      {
        Logger.printException(this.logTag, e);
      }
  }

  /**
   * Same stored fields as setLoopback, plus the flag that makes later opens replay through this
   * native call.
   */
  public void setSeekToStartTimeAndLoopBack(boolean loop, long startPosition, long endPosition)
  {
    Logger.info(this.logTag, "setSeekToStartTimeAndLoopBack:" + loop + "loopStartPosition:" + startPosition + "loopEndPosition:" + endPosition);
    this.loopStartPosition = startPosition;
    this.loopEndPosition = endPosition;
    this.loopEnabled = loop;
    this.seekToStartLoopBack = true;
    if (this.nativePlayer != null)
      try {
        this.nativePlayer.setSeekToStartTimeAndLoopBack(loop, startPosition, endPosition);
      } catch (Exception e) {
        Logger.printException(this.logTag, e);
      }
  }

  public boolean isOutputMute()
  {
    return this.outputMute;
  }
  /**
   * Decodes the native dump bytes as UTF-8 and trims them; returns null with no native player,
   * null bytes or any failure.
   */
  public String getStreamDumpInfo() {
    String info = null;
    if (this.nativePlayer != null) {
      try {
        byte[] dumpBytes = this.nativePlayer.getStreamDumpInfo();
        if (dumpBytes != null) {
          info = new String(dumpBytes, "UTF-8").trim();
          if (!TextUtils.isEmpty(info))
            Logger.info(this.logTag, "getStreamDumpInfo()=" + info);
        }
      }
      catch (Throwable t)
      {
        Logger.printException(this.logTag, t);
      }
    }
    return info;
  }

  public void setCgiVideoHW(int width, int height)
  {
  }

  public void setCgiDurationMs(long durationMs)
  {
  }

  /**
   * Headers are only stored here; applyExtraParameters sends them on the next open, one key-33
   * string parameter per entry.
   */
  public void setHttpHeader(Map<String, String> headers)
  {
    this.httpHeaders = headers;
  }

  private void applyHttpHeaders()
  {
    if ((this.nativePlayer != null) && (this.httpHeaders != null) && (this.httpHeaders.size() > 0))
    {
      for (Map.Entry entry : this.httpHeaders.entrySet())
      {
        Logger.info(this.logTag, "header : key ==" + entry.getKey().toString() + "::value==" + entry.getValue().toString());
        this.nativePlayer.setExtraStringParameters(33, entry.getKey().toString(), entry.getValue().toString(), "", "");
      }
    }
  }

  /**
   * Reads native parameter 65; a non-positive value or any failure, including a missing native
   * player, yields 0.
   */
  public long getOpenFileTimeMs()
  {
    try {
      long openTime = this.nativePlayer.getLongParam(65);
      if (openTime > 0L) {
        return openTime;
      }
    }
    catch (Throwable t) {
      Logger.printException(this.logTag, t);
    }
    return 0L;
  }

  public int getPlayerBufferingPayload() {
    return this.nativePlayer != null ? this.nativePlayer.getPlayerBufferingPayload() : 0;
  }

  public void setDrmInfo(String drmInfo, String extra)
  {
  }

  /**
   * Forwarded only when a native player exists; nothing is stored for later.
   */
  public void setHeadPhonePlug(int type, boolean plugged) {
    if (this.nativePlayer != null)
      this.nativePlayer.setHeadPhonePlug(type, plugged);
  }

  /**
   * Listener exceptions are logged, so a throwing listener cannot break the handler thread's
   * message processing.
   */
  private void notifyListener(int event, int arg1, int arg2, Object extra)
  {
    try
    {
      if (this.playerCallBack != null)
        this.playerCallBack.onEvent(event, arg1, arg2, extra);
    }
    catch (Throwable t) {
      Logger.printException(this.logTag, t);
    }
  }

  /**
   * Returns 0 without a native call before prepare is underway (10001, 10002), after 10007, or
   * with no native player.
   */
  private int getIntParam(int paramId) {
    Logger.info(this.logTag, "getIntParam: " + paramId);
    int value = 0;
    if ((this.nativePlayer != null) && (this.playerState != 10001) && (this.playerState != 10002) && (this.playerState != 10007))
    {
      value = (int)this.nativePlayer.getLongParam(paramId);
    }
    return value;
  }

  /**
   * Chooses the decoder output at start: a prepared MonetProcess takes the render surface and
   * exposes its own surface to the decoder; otherwise the decoder draws into a Surface from the
   * render surface. Always returns true.
   */
  private boolean initDecoder() {
    if ((this.monetProcess != null) && (this.monetProcess.isPrepared()))
    {
      Logger.info(this.logTag, "initDecoder , set RenderSurface and set process surface to player ");

      this.monetProcess.setPlayer(this.renderSurface);
      updateProcessSurface();
    } else if (this.renderSurface != null) {
      Logger.info(this.logTag, "initDecoder view is not null ");
      if (this.videoSurface == null) {
      this.videoSurface = createVideoSurface(this.renderSurface);
      }
      if (this.nativePlayer != null) {
        this.nativePlayer.setVideoSurface(this.videoSurface);
      }
    }
    return true;
  }

  /**
   * Parameters 48 and 49 set the display ratio only when both are non-zero; the fixed size is the
   * current video size, which is 0 × 0 before the prepared event.
   */
  private void applyFixedSize(RenderSurface surface) {
    if (surface != null) {
      int ratioWidth = getIntParam(48);
      int ratioHeight = getIntParam(49);
      if ((ratioWidth != 0) && (ratioHeight != 0))
        surface.setRadio(ratioWidth, ratioHeight);
    }
    if (surface != null)
      surface.setFixedSize(this.videoWidth, this.videoHeight);
  }

  /**
   * Accepts three render objects: a SurfaceHolder's surface, a new Surface wrapping a
   * SurfaceTexture (only on SDK levels above 14), or a Surface used as is. Anything else, or an
   * exception, yields null.
   */
  private Surface createVideoSurface(RenderSurface surface)
  {
    try {
      surface.readyRender();
      Object renderObject = surface.getRenderObject();
      if ((renderObject != null) && ((renderObject instanceof SurfaceHolder)))
      {
        return ((SurfaceHolder)renderObject).getSurface();
      }if ((renderObject != null) && ((renderObject instanceof SurfaceTexture)) && (Build.VERSION.SDK_INT > 14))
      {
        return new Surface((SurfaceTexture)renderObject);
      }if ((renderObject != null) && ((renderObject instanceof Surface))) {
        return (Surface)renderObject;
      }
    }
    catch (Exception e) {
      Logger.printException(this.logTag, e);
    }

    return null;
  }

  /**
   * Unlike attachRenderSurface, this rebuilds the Surface every time so a replaced view is picked
   * up.
   */
  private void updateRenderSurfaceInternal(RenderSurface surface) {
    Logger.info(this.logTag, "updateRenderSurface, dispView is null: " + (surface == null) + ", mState:" + this.playerState);

    // With a MonetProcess attached the process owns the decoder output, so nothing here changes,
    // not even renderSurface.
    if (this.monetProcess != null) {
      Logger.info(this.logTag, "updateRenderSurface,  not set process surface to player ");
    }
    else
    {
      this.renderSurface = surface;
      try {
        if (this.renderSurface != null) {
          this.videoSurface = createVideoSurface(this.renderSurface);
          Logger.info(this.logTag, "About to change display view!! surface is null:" + (this.videoSurface == null));

          if ((this.videoSurface != null) && (!this.videoSurface.isValid())) {
            Logger.error(this.logTag, "mVideoSurface is invalid");
          }
        }

        // A missing render surface or a failed Surface build clears the native output and the
        // cached Surface together.
        if ((this.videoSurface != null) && (surface != null)) {
          this.nativePlayer.setVideoSurface(this.videoSurface);
        } else {
          this.nativePlayer.setVideoSurface(null);
          this.videoSurface = null;
        }
      } catch (Exception e) {
        Logger.printException(this.logTag, e);
      }
    }
  }

  /**
   * The process's Surface (or a Surface on its SurfaceTexture) is used. Otherwise null is sent,
   * which clears the decoder output.
   */
  private void updateProcessSurface() {
    if (this.monetProcess == null) {
      Logger.error(this.logTag, "updateProcessSurfaceToNative, mMonetProcess is null, mState:" + this.playerState);
    }
    else
    {
      Logger.info(this.logTag, "updateProcessSurfaceToNative, mState:" + this.playerState);
      Object processSurface = this.monetProcess.getSurface();
      try
      {
        SurfaceTexture surfaceTexture = null;
        // A Surface is used directly; a SurfaceTexture is wrapped in a new Surface below.
        Surface surface = processSurface instanceof Surface ? (Surface) processSurface : null;
        if ((processSurface != null) && ((processSurface instanceof SurfaceTexture))) {
          surfaceTexture = (SurfaceTexture)processSurface;
          surface = new Surface(surfaceTexture);
          Logger.info(this.logTag, "About to setProcessRenderSurface surface is null:" + (surface == null));

          if ((surface != null) && (!surface.isValid())) {
            Logger.error(this.logTag, "process surface is invalid");
          }
        }

        if (surface == null) {
          this.nativePlayer.setVideoSurface(null);
        }
        this.nativePlayer.setVideoSurface(surface);
      } catch (Exception e) {
        Logger.printException(this.logTag, e);
      }
    }
  }

  /**
   * Only the "offline" key has an effect and the value is ignored; reset() turns the flag off
   * again.
   */
  public void setConfigMap(String key, String value) {
    if ("offline".equals(key))
      this.offlinePlayback = true;
  }

  /**
   * Returns a capture id, or -1 when neither capture path is available or the native id request
   * fails. Results arrive asynchronously through captureCallBack.
   */
  public int captureImageInTime(String captureName, int captureMode, int width, int height, int option, int extraOption, long timeMs)
  {
    int id = -1;
    // A TextureView on screen is captured on the Java side through ImageCapturer, with
    // captureListener relaying the result; that path does not pass extraOption or timeMs.
    if ((Build.VERSION.SDK_INT >= 14) && (this.renderSurface != null) &&
      (this.renderSurface.getCurrentDisplayView() != null) && ((this.renderSurface.getCurrentDisplayView() instanceof TextureView)))
    {
      Logger.info(this.logTag, "CaptureImageWithPosition, get textureview bitmap ");
      id = ImageCapturer.getInstance(this.context).captureImage(this.captureListener, this.renderSurface.getCurrentDisplayView(), captureName, captureMode, getCurrentPositionMs(), width, height, option);
    }
    else if (this.nativePlayer != null) {
      // The native path first obtains an id, then captures at the current position; the final
      // argument is 1 when the libyuv config is on, otherwise 0, and results come back through
      // nativeCallback.
      id = this.nativePlayer.initImageCapture(captureName, captureMode);
      if (id < 0) {
        Logger.error(this.logTag, "CaptureImageWithPosition, app id failed ");
        id = -1;
      } else {
        if (TVKMediaPlayerConfig.PlayerConfig.enable_capture_use_libyuv.getValue().booleanValue())
        {
          this.nativePlayer.captureImage(id, getCurrentPositionMs(), width, height, "", option, extraOption, timeMs, 1);
        }
        else {
          this.nativePlayer.captureImage(id, getCurrentPositionMs(), width, height, "", option, extraOption, timeMs, 0);
        }
      }
    }return id;
  }

  /**
   * Outside 10005 this only logs, so calling start while already playing does nothing; a non-zero
   * native result throws.
   */
  private void resumeInternal() {
    try {
      if (this.playerState != 10005) {
        Logger.error(this.logTag, "resume, state error, state: " + this.playerState);
      } else {
        if (this.nativePlayer.resume() != 0) {
          throw new Exception("resume failed!!");
        }

        this.playerState = 10004;
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Synchronized because it is reached both from start() and from surface callbacks. From 10003 it
   * performs the first start; every other state is handed to resumeInternal.
   */
  private synchronized void startInternal() {
    try {
      if (this.playerState == 10003) {
        // The MonetProcess size and the surface binding are set before the native start so the
        // first frames go to the right output at the right size.
        if (this.monetProcess != null) {
          this.monetProcess.setSize(this.videoWidth, this.videoHeight);
        }
        initDecoder();

        applyFixedSize(this.renderSurface);

        if (this.nativePlayer.start() != 0) {
          throw new Exception("start failed!!");
        }
        this.playerState = 10004;
      }
      else {
        resumeInternal();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public int updateDataProperty(String property) {
    // Returns 0 without a native call for an empty property or in 10001, 10006 and 10007.
    if ((TextUtils.isEmpty(property)) || (this.nativePlayer == null) || (this.playerState == 10001) || (this.playerState == 10006) || (this.playerState == 10007))
    {
      return 0;
    }

    return this.nativePlayer.updateDataProperty(property);
  }

  /**
   * Attaching the same process again does nothing; passing null only clears the field.
   */
  public void setMonetProcess(MonetProcess process) {
    if (this.monetProcess == process) {
      Logger.info(this.logTag, "setMonetProcess,  set same process and return");
      return;
    }

    this.monetProcess = process;
    if (this.monetProcess != null) {
      this.monetProcess.setListener(this.monetCallBack);

      // Attached after prepare, the process receives the current size and codec parameters at
      // once; if it is already running, the decoder output is redirected now, otherwise
      // monetCallBack.onReady does it later.
      if ((this.playerState == 10003) || (this.playerState == 10004) || (this.playerState == 10005))
      {
        Logger.info(this.logTag, "setMonetProcess,  need updateDataSize, width:" + this.videoWidth + ", height:" + this.videoHeight);

        this.monetProcess.setSize(this.videoWidth, this.videoHeight);
        this.monetProcess.setProcessParams(this.codecFormatParam1, this.codecFormatParam2, this.codecFormatParam3, this.codecFormatParam4, this.codecFormatParam5, this.codecFormatParam6);

        if (this.monetProcess.isRunning()) {
          this.monetProcess.setPlayer(this.renderSurface);
          updateProcessSurface();
        }
      }
    }
  }

  public void setNextDataSource(String url)
  {
    if (this.nativePlayer != null)
      this.nativePlayer.setNextDataSource(url);
  }

  /**
   * Ends a session. Caller settings such as extra parameters, headers, speed, mute, gain, loop
   * range and thread count are kept for the next open.
   */
  private void reset()
  {
    Logger.info(this.logTag, "reset ");
    // The state and the field are cleared before releasing the native player, so concurrent calls
    // see no player instead of a released one.
    this.playerState = 10001;
    TVKPlayerNativeWrapper player = this.nativePlayer;

    this.nativePlayer = null;
    if (player != null) {
      player.reset();
      player.release();
    }

    if (this.monetProcess != null) {
      this.monetProcess.stop();
      this.monetProcess = null;
    }
    try
    {
      if (this.playThread != null) {
        // Failures while returning the handler thread are ignored; the fields are cleared
        // regardless.
        ThreadManager.getInstance().releaseHandlerThread(this.playThread, this.eventHandler);
        this.playThread = null;
      }
    }
    catch (Throwable t)
    {
    }
    this.eventHandler = null;

    this.audioTracks.clear();
    this.currentAudioTrackUrl = null;
    this.videoRotation = -1;
    this.codecType = -1;
    this.rotationPending = false;
    this.rotationApplied = false;
    // The listener is dropped, so event handlers must call notifyListener before reset(), as they
    // do.
    this.playerCallBack = null;
    this.startWhenSurfaceReady = false;
    this.subtitleStarted = false;
    // The surface callback is removed so a late onSurfaceCreated cannot start a player that no
    // longer exists.
    if (this.renderSurface != null) {
      this.renderSurface.removeSurfaceCallBack(this.renderSurfaceCallBack);
      this.renderSurface = null;
    }
    this.videoSurface = null;
    this.decoderForce = 0;
    this.videoFrameOutputType = ITVKPlayerBase.PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_NONE;
    this.audioPcmOutputType = ITVKPlayerBase.PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_NONE;
    this.offlinePlayback = false;

    // Clearing stopInProgress under stopLock allows the next stopWithTimeout to run.
    synchronized (this.stopLock) {
      this.stopInProgress = false;
    }
  }

  // rethrows a checked throwable without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is erased to Throwable, so this cast is unchecked and does nothing at run time; the method
    // never returns, and the RuntimeException return type only lets callers write "throw
    // sneakyThrow(...)".
    throw (T) thrown;
  }

  /**
   * Relays results of the Java-side TextureView captures to captureCallBack, if one is set.
   */
  CaptureCallback captureListener = new CaptureCallback()
  {
    @Override
    public void onCaptureSucceed(int id, long timestamp, int width, int height, Bitmap bitmap, long times)
    {
      Logger.info(SelfPlayerAdapter.this.logTag, "onCaptureSucceed , id: " + id + ", width: " + width + " height: " + height + ", times: " + times);

      if (SelfPlayerAdapter.this.captureCallBack != null)
        SelfPlayerAdapter.this.captureCallBack.onCaptureSucceed(id, timestamp, width, height, bitmap, times);
    }

    @Override
    public void onCaptureFailed(int id, int errCode) {
      Logger.error(SelfPlayerAdapter.this.logTag, "onCaptureFailed , id: " + id + ", errCode: " + errCode);

      if (SelfPlayerAdapter.this.captureCallBack != null)
        SelfPlayerAdapter.this.captureCallBack.onCaptureFailed(id, errCode);
    }
  };

  /**
   * Redirects the decoder output once the process is ready, but only while playing or paused;
   * before start, initDecoder does this instead.
   */
  private RenderCallback monetCallBack = new RenderCallback()
  {
    @Override
    public void onReady() {
      if ((SelfPlayerAdapter.this.playerState == 10004) || (SelfPlayerAdapter.this.playerState == 10005))
      {
        SelfPlayerAdapter.this.monetProcess.setPlayer(SelfPlayerAdapter.this.renderSurface);

        SelfPlayerAdapter.this.updateProcessSurface();
      }
    }
  };

  /**
   * Registered by start() and updateRenderSurface when the surface was not ready; only surface
   * creation is acted on.
   */
  private RenderSurface.RenderSurfaceCallback renderSurfaceCallBack = new RenderSurface.RenderSurfaceCallback()
  {
    @Override
    public void onSurfaceCreated(Object surfaceObject)
    {
      Logger.info(SelfPlayerAdapter.this.logTag, "onSurfaceCreated, mIsNeedStart: " + SelfPlayerAdapter.this.startWhenSurfaceReady + ", isNeedUpdateView: " + SelfPlayerAdapter.this.updateViewPending);

      // A pending start re-attaches the surface first when updateRenderSurface was also waiting,
      // then starts; start failures are only logged.
      if (SelfPlayerAdapter.this.startWhenSurfaceReady) {
        if ((SelfPlayerAdapter.this.updateViewPending) && (SelfPlayerAdapter.this.nativePlayer != null)) {
          SelfPlayerAdapter.this.updateViewPending = false;
          SelfPlayerAdapter.this.updateRenderSurfaceInternal(SelfPlayerAdapter.this.renderSurface);
        }
        SelfPlayerAdapter.this.startWhenSurfaceReady = false;
        try {
          SelfPlayerAdapter.this.startInternal();
        }
        catch (Exception e) {
          Logger.warn(SelfPlayerAdapter.this.logTag, e.toString());
        }
      } else {
        if (SelfPlayerAdapter.this.updateViewPending) {
          SelfPlayerAdapter.this.updateViewPending = false;
          if (SelfPlayerAdapter.this.nativePlayer != null)
            SelfPlayerAdapter.this.updateRenderSurfaceInternal(SelfPlayerAdapter.this.renderSurface);
        }
      }
    }

    @Override
    public void onSurfaceDestroyed(Object surfaceObject)
    {
    }

    @Override
    public void onSurfaceChanged(Object surfaceObject)
    {
    }
  };

  /**
   * Called from the native player's threads. Events are forwarded through the handler so state
   * changes happen on its thread; frame, IO and capture callbacks run directly on the calling
   * native thread.
   */
  ITVKPlayerNativeCallBack nativeCallback = new ITVKPlayerNativeCallBack()
  {
    @Override
    public void onEvent(int eventId, byte[] eventData, long param1, long param2)
    {
      Logger.info(SelfPlayerAdapter.this.logTag, "mNativeCallback, id: " + eventId + ", param1: " + param1 + ", param2: " + param2);
      // Both long parameters are narrowed to int for the message, and the event id becomes
      // msg.what.
      MessageUtils.sendMessage(SelfPlayerAdapter.this.eventHandler, eventId, (int)param1, (int)param2, eventData);
    }

    @Override
    public void onVideoData_YUV(final byte[] aY, final byte[] aU, final byte[] aV, final int aVdataType, final int aisMultiPlaneYUV, final int aPicWidth, final int aPicHeight, final int aRotation, final long aPts, final int aVFrameType) {
      // Rotation and frame type are not passed on to the frame callback.
      if(avFrameCallBack != null) {
        avFrameCallBack.onVideoYuvOutput(aY, aU, aV, aPicWidth, aPicHeight, aVdataType, aPts);
      }

    }

    @Override
    public void onVideoData_RGB(final byte[] aBuf, final int aPicWidth, final int aPicHeight, final int aRgbType, final int aRotation, final long aPts) {
      if(avFrameCallBack != null) {
        avFrameCallBack.onVideoOutput(aBuf, aPicWidth, aPicHeight, aRgbType, aPts);
      }
    }

    @Override
    public void onVideoData_multitrack(final TVKVideoFrameParams[] aMTVideoFrameParams, final long aPts, final int aisMultiPlaneYUV) {
      //NOP
    }

    @Override
    public void onAudioData_PCM(final byte[] aBuf, final int aChannels, final int aSampleRate, final long aPts) {
      if(avFrameCallBack != null) {
        avFrameCallBack.onAudioOutput(aBuf, aChannels, aSampleRate, aPts);
      }
    }

    @Override
    public void onSubtitleData(final byte[] aBuf, final int aTrackID, final int aLanguageName, final byte[] aLanguageCode, final int aSize) {
      //NOP
    }

    // Saved even without a MonetProcess, so setMonetProcess can pass them to a process attached
    // later.
    @Override
    public void onMediaCodecFormatChange(final int aFormatType, final int aFormatParam1, final int aFormatParam2,
                                         final int aFormatParam3, final int aFormatParam4, final int aFormatParam5, final int aFormatParam6) {
      codecFormatParam1 = aFormatParam1;
      codecFormatParam2 = aFormatParam2;
      codecFormatParam3 = aFormatParam3;
      codecFormatParam4 = aFormatParam4;
      codecFormatParam5 = aFormatParam5;
      codecFormatParam6 = aFormatParam6;

      if (monetProcess != null) {
        monetProcess.setProcessParams(codecFormatParam1, codecFormatParam2, codecFormatParam3, codecFormatParam4, codecFormatParam5, codecFormatParam6);
      }
    }

    // Always false, so audio pass-through is never allowed.
    @Override
    public boolean allowAudioPassThrough(final int aChannels, final int aSamplerate) {
      return false;
    }

    // File open, read and close are delegated to ioReaderCallBack; without one each returns -1.
    @Override
    public long decryptIOOpen(final String aUrl) {
      if(ioReaderCallBack != null)
      {
        return ioReaderCallBack.openFile(aUrl);
      }
      return -1;
    }

    @Override
    public long decryptIORead(final String aUrl, final byte[] aReadBuf, final int aBufLen, final long aReadOffset) {
      if(ioReaderCallBack != null)
      {
        return ioReaderCallBack.readFile(aUrl,aReadBuf,aBufLen,aReadOffset);
      }
      return -1;
    }

    @Override
    public long decryptIOClose(final String aUrl) {
      if(ioReaderCallBack != null)
      {
        return ioReaderCallBack.closeFile(aUrl);
      }
      return -1;
    }


    @Override
    public void onCaptureSucceed(final int aRequestID, final long aTimestamp, final int aOutWidth, final int aOutHeight,
                                 final Bitmap aImage, final int aImageAverR) {
      if(captureCallBack != null) {
        captureCallBack.onCaptureSucceed(aRequestID,aTimestamp, aOutWidth, aOutHeight, aImage,aImageAverR);
      }
    }


    @Override
    public void onCaptureFailed(final int aRequestID, final int aErrorCode) {
      if(captureCallBack != null) {
        captureCallBack.onCaptureFailed(aRequestID, aErrorCode);
      }
    }


    // Answers whether a decoder path can be used: decCapFlag 2 asks about hardware, 1 about
    // software; any other flag gets false. The prepared handler calls it for both paths.
    @Override
    public boolean getDecodeCap(int decCapFlag, int decCodec, int width, int height) {
      // On SDK level 19 with this config on, pictures smaller than 921600 pixels are forced to
      // software: 854 × 480 = 409920 qualifies, 1280 × 720 = 921600 does not.
      if ((TVKMediaPlayerConfig.PlayerConfig.is19_480p_below_force_soft.getValue().booleanValue()) &&
        (19 == Build.VERSION.SDK_INT) && (width != 0) && (height != 0) && (width * height < 921600))
      {
        if (decCapFlag == 2)
          return false;
        if (decCapFlag == 1) {
          return true;
        }
      }
      boolean is_support = false;

      if (decCapFlag == 2)
      {
        // Hardware needs SDK level 16 or higher, no forced software mode and the MediaCodec config
        // on.
        if ((Build.VERSION.SDK_INT >= 16) && (1 != SelfPlayerAdapter.this.decoderForce) &&
        		TVKMediaPlayerConfig.PlayerConfig.is_use_mediacodec.getValue().booleanValue()) {
          // On SDK levels 21 and 22 hardware decoding is refused when no render surface is set.
          if ((renderSurface == null) && ((21 == Build.VERSION.SDK_INT) || (22 == Build.VERSION.SDK_INT)))
          {
            Logger.warn(logTag, "This device is not support view is null");
            is_support = false;
          }
          else
          {
            String codecString;

            // Only codec ids 1, 3 and 6 map to a MIME type; any other id leaves codecString null
            // and is rejected below.
            switch (decCodec)
            {
            case 1:
              codecString = "video/avc";
              break;
            case 3:
              codecString = "video/hevc";
              break;
            case 6:
              codecString = "video/dolby-vision";
              break;
            default:
              codecString = null;
            }

            // The disabled-decoder check is only made when a render surface exists.
            if ((renderSurface != null) && (CodecCapability.isDecoderDisabled(context, codecString))) {
              is_support = false;
            } else if (TextUtils.isEmpty(codecString)) {
              is_support = false;
            } else if (codecString.equalsIgnoreCase("video/dolby-vision")) {
              is_support = true;
            } else if ((!TextUtils.isEmpty(codecString)) && (!CodecCapability.isDecoderSupported(codecString, true, videoWidth, videoHeight)))
            {
              is_support = false;
              Logger.warn(logTag, "This device is not support " + codecString + " " + videoWidth + "x" + videoHeight + " !");
            } else {
              is_support = true;
            }
          }
        }
        else is_support = false;
      }
      else if (decCapFlag == 1) {
        // Forced hardware mode, which applyExtraParameters sets unless software was forced, makes
        // the software path unsupported.
        if(SelfPlayerAdapter.this.decoderForce == 2)
        {
          is_support = false;
        }  else  if (decCodec == 3) {
          // Software HEVC is accepted for offline playback or two specific device models;
          // otherwise the software HEVC level must reach the level required for the resolution.
          if ((offlinePlayback) || ((!TextUtils.isEmpty(Build.MODEL)) && (("PRO 7 Plus".equals(Build.MODEL)) || ("PRO 7-H".equals(Build.MODEL)))))
          {
            is_support = true;
          }
          else if (CodecCapability.getSoftHevcLevel() < CodecCapability.getRequiredLevel(width, height))
          {
            is_support = false;
          } else {
            is_support = true;
          }
        }
        else is_support = true;
      }
      return is_support;
    }
  };
  private RenderSurface renderSurface = null;

  /**
   * Runs on playThread; every message comes either from nativeCallback.onEvent or from the
   * watchdog messages 61 and 63 posted by this class.
   */
  private class EventHandler extends Handler
  {
    public EventHandler(Looper looper)
    {
      super(looper);
    }

    public void handleMessage(Message msg)
    {
      Logger.info(SelfPlayerAdapter.this.logTag, "mNativeCallback, id: " + msg.what + ", param1: " + msg.arg1 + ", param2: " + msg.arg2);

      switch (msg.what)
      {
      case 0:
      {
        Logger.info(SelfPlayerAdapter.this.logTag, "mNativeCallback handle EV_PLAYER_PREPARED, width: " + msg.arg1 + ", height: " + msg.arg2);

        // A prepared event outside 10002, for example after a stop, is ignored.
        if (10002 != SelfPlayerAdapter.this.playerState) {
          Logger.info(SelfPlayerAdapter.this.logTag, "mNativeCallback handle EV_PLAYER_PREPARED state error : " + SelfPlayerAdapter.this.playerState);
          break;
        }

        SelfPlayerAdapter.this.playerState = 10003;

        // The prepared event carries the video width and height as its two arguments.
        SelfPlayerAdapter.this.videoWidth = msg.arg1;
        SelfPlayerAdapter.this.videoHeight = msg.arg2;

        try {
          if (SelfPlayerAdapter.this.nativePlayer != null) {
            SelfPlayerAdapter.this.cachedDuration = SelfPlayerAdapter.this.nativePlayer.getDuration();
            SelfPlayerAdapter.this.codecType = ((int)SelfPlayerAdapter.this.nativePlayer.getLongParam(9));
          }
        }
        catch (Exception e)
        {
          Logger.printException(SelfPlayerAdapter.this.logTag, e);
        }

        // When neither hardware nor software can decode, the listener is told (112108 with the
        // position for codec type 3, otherwise 112105) and the session is stopped; otherwise
        // listener event 2 reports readiness.
        if ((!SelfPlayerAdapter.this.nativeCallback.getDecodeCap(2, SelfPlayerAdapter.this.codecType, SelfPlayerAdapter.this.videoWidth, SelfPlayerAdapter.this.videoHeight)) && (!SelfPlayerAdapter.this.nativeCallback.getDecodeCap(1, SelfPlayerAdapter.this.codecType, SelfPlayerAdapter.this.videoWidth, SelfPlayerAdapter.this.videoHeight)))
        {
          if (SelfPlayerAdapter.this.codecType == 3) {
            Logger.error(SelfPlayerAdapter.this.logTag, "soft and hw not support position: " + SelfPlayerAdapter.this.lastPosition + "switch h264");
            SelfPlayerAdapter.this.notifyListener(112108, (int)SelfPlayerAdapter.this.lastPosition, 0, null);
            try {
              SelfPlayerAdapter.this.stopInternal();
            } catch (Exception e) {
              Logger.printException(SelfPlayerAdapter.this.logTag, e);
            }
          } else {
            Logger.error(SelfPlayerAdapter.this.logTag, "soft and hw not support position: " + SelfPlayerAdapter.this.lastPosition);
            SelfPlayerAdapter.this.notifyListener(112105, (int)SelfPlayerAdapter.this.lastPosition, 112105, null);
            try {
              SelfPlayerAdapter.this.stopInternal();
            } catch (Exception e) {
              Logger.printException(SelfPlayerAdapter.this.logTag, e);
            }
          }
        }
        else {
          SelfPlayerAdapter.this.notifyListener(2, 0, 0, null);
        }

        // The prepare watchdog is cancelled whether or not the decoder check passed.
        if ((SelfPlayerAdapter.this.eventHandler != null) && (TVKMediaPlayerConfig.PlayerConfig.selfplayer_prepared_timeout_enable.getValue().booleanValue()))
        {
          SelfPlayerAdapter.this.eventHandler.removeMessages(63);
        }

        break;
      }
      case 1:
        Logger.info(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_COMPLETED");
        // The 10007 check stops a completion from being reported twice, and also suppresses it
        // after an explicit stop; the listener is notified before reset() drops it.
        if (10007 != SelfPlayerAdapter.this.playerState)
        {
          SelfPlayerAdapter.this.playerState = 10007;
          SelfPlayerAdapter.this.notifyListener(0, msg.arg1, msg.arg2, null);
          SelfPlayerAdapter.this.reset();
        }
        break;
      case 2:
        Logger.info(SelfPlayerAdapter.this.logTag, "handle EV_PLAYER_SEEK_COMPLETED");
        SelfPlayerAdapter.this.notifyListener(1, msg.arg1, msg.arg2, null);
        break;
      // Size change: the listener is told the new size before any rotation swap is applied.
      case 3:
        SelfPlayerAdapter.this.videoWidth = msg.arg1;
        SelfPlayerAdapter.this.videoHeight = msg.arg2;

        Logger.info(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_SIZE_CHANGE, width: " + SelfPlayerAdapter.this.videoWidth + ", height: " + SelfPlayerAdapter.this.videoHeight);

        SelfPlayerAdapter.this.notifyListener(3, SelfPlayerAdapter.this.videoWidth, SelfPlayerAdapter.this.videoHeight, null);
        try
        {
          if (SelfPlayerAdapter.this.renderSurface != null)
          {
            // With a 90 or 270 degree rotation applied by the surface, width and height are
            // swapped for the view: 1920 × 1080 becomes 1080 × 1920.
            if ((SelfPlayerAdapter.this.rotationPending) && (SelfPlayerAdapter.this.rotationApplied) && ((SelfPlayerAdapter.this.videoRotation == 90) || (SelfPlayerAdapter.this.videoRotation == 270)))
            {
              int width = SelfPlayerAdapter.this.videoWidth;
              SelfPlayerAdapter.this.videoWidth = SelfPlayerAdapter.this.videoHeight;
              SelfPlayerAdapter.this.videoHeight = width;
            }
            SelfPlayerAdapter.this.renderSurface.setFixedSize(SelfPlayerAdapter.this.videoWidth, SelfPlayerAdapter.this.videoHeight);
          }
          if (SelfPlayerAdapter.this.monetProcess != null)
            SelfPlayerAdapter.this.monetProcess.setSize(SelfPlayerAdapter.this.videoWidth, SelfPlayerAdapter.this.videoHeight);

        }
        catch (Exception e)
        {
          Logger.printException(SelfPlayerAdapter.this.logTag, e);
        }
        break;
      case 6:
        Logger.info(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_START_BUFFERING ");
        SelfPlayerAdapter.this.notifyListener(21, msg.arg1, msg.arg2, null);
        if ((SelfPlayerAdapter.this.eventHandler != null) && (TVKMediaPlayerConfig.PlayerConfig.buffer_timeout_1080.getValue().intValue() > 0))
        {
          SelfPlayerAdapter.this.eventHandler.removeMessages(61);
          // Rearms the buffering watchdog (buffer_timeout_1080 s) on each buffering start. The
          // end-of-buffering event or pause cancels it.
          MessageUtils.sendMessageDelayed(SelfPlayerAdapter.this.eventHandler, 61, 0, 0, Long.valueOf(System.currentTimeMillis()), TVKMediaPlayerConfig.PlayerConfig.buffer_timeout_1080.getValue().intValue() * 1000L);
        }
        break;
      case 7:
        Logger.info(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_ENDOF_BUFFERING ");
        SelfPlayerAdapter.this.notifyListener(22, msg.arg1, msg.arg2, null);
        if ((SelfPlayerAdapter.this.eventHandler != null) && (TVKMediaPlayerConfig.PlayerConfig.buffer_timeout_1080.getValue().intValue() > 0)) {
          SelfPlayerAdapter.this.eventHandler.removeMessages(61);
        }
        break;
      case 8:
        Logger.info(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_NOMORE_DATA ");
        SelfPlayerAdapter.this.notifyListener(26, msg.arg1, msg.arg2, null);
        break;
      // The event payload is decoded as UTF-8 text; an event without payload is not forwarded.
      case 9:
        try {
          if (msg.obj != null) {
            SelfPlayerAdapter.this.notifyListener(27, msg.arg1, msg.arg2, new String((byte[])msg.obj, "UTF-8"));
          }
        }
        catch (UnsupportedEncodingException e)
        {
          Logger.printException(SelfPlayerAdapter.this.logTag, e);
        }
        break;
      case 10:
        Logger.info(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_COMPLETED");
        if (10007 != SelfPlayerAdapter.this.playerState)
        {
          SelfPlayerAdapter.this.playerState = 10007;
          SelfPlayerAdapter.this.notifyListener(4, msg.arg1, msg.arg2, null);
          SelfPlayerAdapter.this.reset();
        }
        break;
      case 11:
        Logger.info(SelfPlayerAdapter.this.logTag, "handle EV_PLAYER_SWITCH_URL ");
        SelfPlayerAdapter.this.notifyListener(28, msg.arg1, msg.arg2, null);
        break;
      case 12:
        // Only the first occurrence per session reaches the listener.
        if (!SelfPlayerAdapter.this.subtitleStarted) {
          SelfPlayerAdapter.this.subtitleStarted = true;
          SelfPlayerAdapter.this.notifyListener(29, msg.arg1, msg.arg2, null);
        }
        break;
      case 13:
        Logger.info(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_SUB_FINISH param1:" + msg.arg1 + ",param2:" + msg.arg2);

        SelfPlayerAdapter.this.notifyListener(5, msg.arg1, msg.arg2, null);
        break;
      case 14:
        Logger.info(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_SUB_ERROR param1:" + msg.arg1 + ",param2:" + msg.arg2);

        SelfPlayerAdapter.this.notifyListener(6, msg.arg1, msg.arg2, null);
        break;
      case 15:
        Logger.info(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_SKIP_LOTS_OF_FRAMES param1:" + msg.arg1 + ",param2:" + msg.arg2);

        SelfPlayerAdapter.this.notifyListener(7, msg.arg1, msg.arg2, null);
        break;
      case 16:
        Logger.info(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_READY_SWITCH_DEF param1:" + msg.arg1 + ",param2:" + msg.arg2);

        SelfPlayerAdapter.this.notifyListener(8, msg.arg1, msg.arg2, null);
        break;
      case 17:
        Logger.info(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_CHANGED_SWITCH_DEF param1:" + msg.arg1 + ",param2:" + msg.arg2);

        SelfPlayerAdapter.this.notifyListener(9, msg.arg1, msg.arg2, null);
        break;
      case 18:
        SelfPlayerAdapter.this.notifyListener(30, msg.arg1, msg.arg2, null);
        break;
      case 19:
        SelfPlayerAdapter.this.notifyListener(31, msg.arg1, msg.arg2, null);
        break;
      case 20:
        SelfPlayerAdapter.this.notifyListener(32, msg.arg1, msg.arg2, null);
        break;
      case 21:
        SelfPlayerAdapter.this.notifyListener(34, msg.arg1, msg.arg2, null);
        break;
      case 22:
        SelfPlayerAdapter.this.notifyListener(35, msg.arg1, msg.arg2, null);
        break;
      case 24:
        Logger.info(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_ABLOOPBACK_CHANGED ");
        // This event passes arg2 as the listener's first argument.
        SelfPlayerAdapter.this.notifyListener(10, msg.arg2, 0, null);
        break;
      case 25:
        Logger.info(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_LOOPBACK_END_ONE_LOOP ");
        SelfPlayerAdapter.this.notifyListener(11, msg.arg1, msg.arg2, null);
        break;
      case 26:
        Logger.info(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_LOOPBACK_START_ONE_LOOP ");
        SelfPlayerAdapter.this.notifyListener(12, msg.arg1, msg.arg2, null);
        break;
      case 30:
        Logger.info(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_VIDEO_DEC_MODE_CHANGE param1:" + msg.arg1 + ",param2:" + msg.arg2);

        // Updates the value getPlayerDescriptionId maps.
        SelfPlayerAdapter.this.decoderType = msg.arg2;
        SelfPlayerAdapter.this.notifyListener(36, msg.arg2, 0, null);
        break;
      case 31:
        Logger.info(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_SkipTooManyFramesInTime param1:" + msg.arg1 + ",param2:" + msg.arg2);

        SelfPlayerAdapter.this.notifyListener(37, msg.arg2, 0, null);
        break;
      case 32:
        Logger.info(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle PLAYER_BASE_INFO_HLS_M3U8_TAG param1:" + msg.arg1 + ",param2:" + msg.arg2);
        try
        {
          if (msg.obj != null)
            SelfPlayerAdapter.this.notifyListener(38, msg.arg1, msg.arg2, new String((byte[])msg.obj, "UTF-8"));
        }
        catch (Exception e)
        {
          Logger.printException(SelfPlayerAdapter.this.logTag, e);
        }
        break;
      case 33:
        SelfPlayerAdapter.this.notifyListener(23, msg.arg1, msg.arg2, null);
        break;
      // Rotation request: the degree comes in arg2; the surface reports whether it applied it, and
      // the size is re-read from native parameters 15 and 16.
      case 34:
        Logger.info(SelfPlayerAdapter.this.logTag, "eventHandler NeedToRotateSurface, rotation:" + msg.arg2);

        SelfPlayerAdapter.this.rotationPending = true;
        SelfPlayerAdapter.this.videoRotation = msg.arg2;
        try {
          if (SelfPlayerAdapter.this.renderSurface != null) {
            SelfPlayerAdapter.this.rotationApplied = SelfPlayerAdapter.this.renderSurface.setDegree(SelfPlayerAdapter.this.videoRotation);
            if (SelfPlayerAdapter.this.nativePlayer != null) {
              SelfPlayerAdapter.this.videoWidth = ((int)SelfPlayerAdapter.this.nativePlayer.getLongParam(15));
              SelfPlayerAdapter.this.videoHeight = ((int)SelfPlayerAdapter.this.nativePlayer.getLongParam(16));
            }

            // Swapped only when the surface actually applied a quarter turn, so a surface that
            // refused the degree keeps the decoder's orientation.
            if (((SelfPlayerAdapter.this.videoRotation == 90) || (SelfPlayerAdapter.this.videoRotation == 270)) && (SelfPlayerAdapter.this.rotationApplied))
            {
              int width = SelfPlayerAdapter.this.videoWidth;
              SelfPlayerAdapter.this.videoWidth = SelfPlayerAdapter.this.videoHeight;
              SelfPlayerAdapter.this.videoHeight = width;
              SelfPlayerAdapter.this.renderSurface.setFixedSize(SelfPlayerAdapter.this.videoWidth, SelfPlayerAdapter.this.videoHeight);
            }
          }
          if (SelfPlayerAdapter.this.monetProcess != null)
            SelfPlayerAdapter.this.monetProcess.setSize(SelfPlayerAdapter.this.videoWidth, SelfPlayerAdapter.this.videoHeight);
        }catch (Exception e) {
          Logger.printException(SelfPlayerAdapter.this.logTag, e);
        }
        break;
      case 35:
        SelfPlayerAdapter.this.notifyListener(39, msg.arg1, msg.arg2, null);
        break;
      case 36:
        SelfPlayerAdapter.this.notifyListener(40, msg.arg1, msg.arg2, null);
        break;
      case 38:
        SelfPlayerAdapter.this.notifyListener(41, 0, 0, null);
        break;
      case 39:
        SelfPlayerAdapter.this.notifyListener(42, 0, 0, null);
        break;
      case 41:
        // Both events pass 112106 as the listener's second argument in place of msg.arg2.
        SelfPlayerAdapter.this.notifyListener(47, msg.arg1, 112106, null);
        break;
      case 42:
        SelfPlayerAdapter.this.notifyListener(48, msg.arg1, 112106, null);
        break;
      case 43:
        Logger.error(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBackhandle EV_PLAYER_APPEND_VID_EOF ");
        SelfPlayerAdapter.this.notifyListener(43, msg.arg1, msg.arg2, null);
        break;
      case 44:
        Logger.error(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBackhandle EV_PLAYER_APPEND_VID_START ");
        // Set to 0 first so that, with no native player, getDurationMs reports 0 rather than
        // re-querying.
        SelfPlayerAdapter.this.cachedDuration = 0L;
        if (SelfPlayerAdapter.this.nativePlayer != null) {
          SelfPlayerAdapter.this.cachedDuration = SelfPlayerAdapter.this.nativePlayer.getDuration();
        }
        SelfPlayerAdapter.this.notifyListener(46, msg.arg1, msg.arg2, null);
        break;
      case 45:
        Logger.info(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_READY_SWTICH_AUDIO_TRACK param1:" + msg.arg1 + ",param2:" + msg.arg2);

        SelfPlayerAdapter.this.notifyListener(13, msg.arg1, msg.arg2, null);
        break;
      case 46:
        Logger.info(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_SWTICH_AUDIO_TRACK_DONE param1:" + msg.arg1 + ",param2:" + msg.arg2);

        SelfPlayerAdapter.this.notifyListener(14, msg.arg1, msg.arg2, null);
        break;
      case 47:
        Logger.info(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_SWTICH_AUDIO_TRACK_FAIL param1:" + msg.arg1 + ",param2:" + msg.arg2);

        SelfPlayerAdapter.this.notifyListener(15, msg.arg1, msg.arg2, null);
        break;
      case 50:
        Logger.error(SelfPlayerAdapter.this.logTag, "mNativeCallback handle EV_PLAYER_ERR_UNKNOW ");
        // Fatal errors set 10007 before notifying, so other paths see the session as stopped, then
        // reset().
        SelfPlayerAdapter.this.playerState = 10007;
        SelfPlayerAdapter.this.notifyListener(112100, msg.arg1, msg.arg2, null);
        SelfPlayerAdapter.this.reset();
        break;
      case 51:
        Logger.error(SelfPlayerAdapter.this.logTag, "mNativeCallback handle EV_PLAYER_URL_ERROR ");
        // URL and open failures are acted on only while preparing (10002); later ones are logged
        // and ignored.
        if (SelfPlayerAdapter.this.playerState != 10002)
        {
          Logger.error(SelfPlayerAdapter.this.logTag, "mNativeCallback handle EV_PLAYER_URL_ERROR state error : " + SelfPlayerAdapter.this.playerState);
          break;
        }

        SelfPlayerAdapter.this.playerState = 10007;
        SelfPlayerAdapter.this.notifyListener(112111, msg.arg1, msg.arg2, null);
        SelfPlayerAdapter.this.reset();
        break;
      case 52:
        Logger.error(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_NET_ERROR ");
        SelfPlayerAdapter.this.playerState = 10007;
        SelfPlayerAdapter.this.notifyListener(112141, msg.arg1, msg.arg2, null);
        SelfPlayerAdapter.this.reset();
        break;
      case 53:
        Logger.error(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBackhandle EV_PLAYER_OPEN_FAILED ");
        if (SelfPlayerAdapter.this.playerState != 10002)
        {
          Logger.error(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_OPEN_FAILED state error : " + SelfPlayerAdapter.this.playerState);
          break;
        }

        SelfPlayerAdapter.this.playerState = 10007;
        SelfPlayerAdapter.this.notifyListener(112112, msg.arg1, msg.arg2, null);
        SelfPlayerAdapter.this.reset();
        break;
      case 54:
        Logger.error(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_ERR_TIMEOUT ");
        SelfPlayerAdapter.this.playerState = 10007;
        SelfPlayerAdapter.this.notifyListener(112142, msg.arg1, msg.arg2, null);
        SelfPlayerAdapter.this.reset();
        break;
      case 56:
        Logger.error(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_STREAM_ERR ");
        SelfPlayerAdapter.this.playerState = 10007;
        SelfPlayerAdapter.this.notifyListener(112101, msg.arg1, msg.arg2, null);
        SelfPlayerAdapter.this.reset();
        break;
      case 60:
        // A decoder that fails to open resets the session without a native stop; codec type 3
        // reports 112108, others 112106, each with the position from arg1.
        if (SelfPlayerAdapter.this.codecType == 3) {
          Logger.error(SelfPlayerAdapter.this.logTag, "eventHandler EV_PLAYER_DECODER_HEVC_FAIL_OPEN, switch player, position: " + msg.arg1);
          SelfPlayerAdapter.this.notifyListener(112108, msg.arg1, 0, null);
          SelfPlayerAdapter.this.reset();
          break;
        }
        Logger.error(SelfPlayerAdapter.this.logTag, "eventHandler EV_PLAYER_DECODER_FAIL_OPEN, switch player, position: " + msg.arg1);
        SelfPlayerAdapter.this.notifyListener(112106, msg.arg1, 0, null);
        SelfPlayerAdapter.this.reset();
        break;
      // Buffering watchdog expired: the native player is stopped directly and the position, or
      // loopStartPosition when it is not positive, is reported with 112160; reset() runs even if
      // that fails.
      case 61:
        Logger.info(SelfPlayerAdapter.this.logTag, "eventHandler buffering timeout.");
        try {
          long currentPosition = SelfPlayerAdapter.this.nativePlayer.getCurrentPosition();
          if (currentPosition <= 0L) {
            currentPosition = SelfPlayerAdapter.this.loopStartPosition;
          }
          if (SelfPlayerAdapter.this.nativePlayer != null) {
            SelfPlayerAdapter.this.nativePlayer.stop();
          }
          SelfPlayerAdapter.this.notifyListener(112160, (int)currentPosition, 112160, null);
        }
        catch (Exception e)
        {
          Logger.printException(SelfPlayerAdapter.this.logTag, e);
        }
        SelfPlayerAdapter.this.reset();
        break;
      case 62:
        Logger.info(SelfPlayerAdapter.this.logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_SYS_CLOCK_BIG_JUMP param1:" + msg.arg1 + ",param2:" + msg.arg2);
        try
        {
          if (msg.obj != null)
            SelfPlayerAdapter.this.notifyListener(112161, msg.arg1, msg.arg2, new String((byte[])msg.obj, "UTF-8"));
        }
        catch (Exception e)
        {
          Logger.printException(SelfPlayerAdapter.this.logTag, e);
        }
        break;
      // Prepare watchdog expired: same handling as the buffering timeout, reported as 112162.
      case 63:
        Logger.info(SelfPlayerAdapter.this.logTag, "eventHandler onprepared timeout.");
        try {
          long currentPosition = SelfPlayerAdapter.this.nativePlayer.getCurrentPosition();
          if (currentPosition <= 0L) {
            currentPosition = SelfPlayerAdapter.this.loopStartPosition;
          }
          if (SelfPlayerAdapter.this.nativePlayer != null) {
            SelfPlayerAdapter.this.nativePlayer.stop();
          }
          SelfPlayerAdapter.this.notifyListener(112162, (int)currentPosition, 112162, null);
        }
        catch (Exception e)
        {
          Logger.printException(SelfPlayerAdapter.this.logTag, e);
        }
        SelfPlayerAdapter.this.reset();
        break;
      // A render init failure stops the native player, reports 112163 and resets.
      case 64:
        Logger.info(SelfPlayerAdapter.this.logTag, "eventHandler RenderInitFail.");
        try {
          if (SelfPlayerAdapter.this.nativePlayer != null) {
            SelfPlayerAdapter.this.nativePlayer.stop();
          }
          SelfPlayerAdapter.this.notifyListener(112163, 0, 0, null);
        }
        catch (Exception e)
        {
          Logger.printException(SelfPlayerAdapter.this.logTag, e);
        }
        SelfPlayerAdapter.this.reset();
        break;
      default:
        break;
      }
    }
  }

  /**
   * Holds one stored extra parameter; paramType 0 marks the integer form and 1 the string form,
   * which decides the native setter used on replay.
   */
  private static class ExtraParam
  {
    private int paramType;
    public int intValue;
    public long longValue1;
    long longValue2;
    public String stringValue1;
    public String stringValue2;
    public String stringValue3;
    public String stringValue4;

    ExtraParam(int intValue, long longValue1, long longValue2)
    {
      this.intValue = intValue;
      this.longValue1 = longValue1;
      this.longValue2 = longValue2;
      this.paramType = 0;
    }

    ExtraParam(String stringValue1, String stringValue2, String stringValue3, String stringValue4) {
      this.stringValue1 = stringValue1;
      this.stringValue2 = stringValue2;
      this.stringValue3 = stringValue3;
      this.stringValue4 = stringValue4;
      this.paramType = 1;
    }

    int getParamType() {
      return this.paramType;
    }
  }

  /**
   * trackId -1 means the URL is not yet registered with the current native player; applyAudioTrack
   * fills it in.
   */
  private static class AudioTrackInfo
  {
    int trackId = -1;
    String trackUrl = "";
  }
}
