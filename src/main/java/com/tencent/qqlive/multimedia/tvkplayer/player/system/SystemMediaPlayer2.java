/*
 * Wraps the Android MediaPlayer behind the ITVKPlayerBaseNew interface and drives it through a
 * state machine kept in playerState. Public calls such as pause, seekTo and stop post numbered
 * messages to an EventHandler on a handler thread, and that thread performs the real MediaPlayer
 * work. MediaPlayer callbacks update the state and pass events on to the registered
 * PlayerEventListener. Timers on a scheduled executor watch preparing, progress, data arrival and
 * buffering. On a timeout, error or the end of playback they post message 6, which releases the
 * player and reports a code. A custom audio track is played by asking ProxyManager for a proxy URL
 * that combines the source and the track, then reopening the player.
 */
package com.tencent.qqlive.multimedia.tvkplayer.player.system;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;

import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.BaseInfo;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ThreadManager;
import com.tencent.qqlive.multimedia.tvkplayer.imagecapture.SurfaceCapturer;
import com.tencent.qqlive.multimedia.tvkplayer.imagecapture.callback.CaptureCallback;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase.PLAYER_AVFRAME_TYPE;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBaseNew;
import com.tencent.qqlive.multimedia.tvkplayer.proxy.ProxyManager;
import com.tencent.qqlive.multimedia.tvkplayer.proxy.proxynative.TVKProxyMediaInfo;
import com.tencent.qqlive.multimedia.tvkplayer.proxy.proxynative.TVKProxyTaskParams;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Fields here are read and written from caller threads, the handler thread, executor timers and
 * MediaPlayer listeners. Only the Future fields and the code run under playerLock are guarded by
 * locks.
 */
public class SystemMediaPlayer2 implements ITVKPlayerBaseNew{
    /**
     * Starts from the configured value and is replaced by setExtraParameters key 46. It is read
     * when startPreparingTimer schedules its task, so a change applies only to prepares that begin
     * afterwards.
     */
    private long preparingTimeoutMs = TVKMediaPlayerConfig.PlayerConfig.time_interval_checkpreparing.getValue().intValue();

    /**
     * Holds one entry per custom audio track, keyed in proxyTasks by the track URL. sourceUrl is
     * the track media; taskId comes from ProxyManager.createTask and is -1 after release or
     * failure; proxyUrl is the play URL of the task, or null when no task was created.
     */
    private static class ProxyTaskInfo {
        String sourceUrl;
        int taskId;
        String proxyUrl;
    }

    /**
     * Sets the delay of both startCheckBufferTimer and startBufferInfoTimer; setExtraParameters
     * key 44 replaces it together with noDataTimeoutMs.
     */
    private long bufferTimeoutMs = 12000L;
    /**
     * Sets the delay of the no-data check. start() also runs its auto-seek only when this value is
     * above 10000, so the default of exactly 10000 never triggers it.
     */
    private long noDataTimeoutMs = 10000L;

    //普通播放
    private ITVKPlayerBaseNew.PlayerEventListener playerCallback;
    /**
     * Receives capture results forwarded by captureListener; while it is null, results are only
     * logged.
     */
    private ITVKPlayerBaseNew.PlayerCaptureListener captureCallback;

    /**
     * Counts 400 ms progress ticks. Every fourth tick, about 1.6 s apart, runs the skip-end and
     * buffering checks and resets the count to 0; release paths reset it too.
     */
    private int progressTickCount = 0;

    /**
     * Set by openPlayerByURL when the start position is above 0. onSeekComplete consumes it for
     * the seek that onPrepared issues, reporting startPosition and sending no seek-complete event
     * for that seek.
     */
    private boolean seekToStartPending = false;
    /**
     * Last position taken from MediaPlayer by getSystemPosition or put in its place (start
     * position, seek target); getCurrentPositionMs reports it after corrections.
     */
    private int currentPosition = 0;
    /**
     * Last value returned by getCurrentPositionMs; it stands in when currentPosition runs past the
     * duration or equals an auto-seek target.
     */
    private int lastPosition = 0;
    /**
     * Cached duration in ms, taken from cgiDuration or MediaPlayer.getDuration depending on
     * vinfo_duration_enable. Several readers refill it lazily while it is 0 or negative.
     */
    private int baseDuration = 0;
    /**
     * Smoothed playback position maintained by onProgressTick. Error reports, the buffer-info
     * timer and the auto-seek target are based on it.
     */
    private long position = 0;
    /**
     * Raw position from the previous progress tick, used by the smoothing rule in onProgressTick.
     */
    private long lastCheckPosition = 0;
    /**
     * Target of the last seek; getCurrentPositionMs reports it while a seek is in flight so the
     * position does not flicker back.
     */
    private long seekTargetPosition = 0;
    /**
     * Position captured when pausing, returned by getCurrentPositionMs while PAUSED if it is above
     * 0.
     */
    private long pausedPosition = 0;

    /**
     * Set to null by every release path; openPlayerByURL, reopenSystemPlayer and the
     * surface-change branch of onError create a new HookMediaPlayer.
     */
    private MediaPlayer mediaPlayer; // 播放器
    /**
     * Moves through IDLE or STOPPED to INITIALIZED (open), PREPARING (data source set), PREPARED
     * (onPrepared), then STARTED or PAUSED and their _SEEKING variants, and back to STOPPED on
     * release.
     */
    private ITVKPlayerBaseNew.PlayerState playerState = ITVKPlayerBaseNew.PlayerState.IDLE; // 播放器状态

    private Context context = null;

    private int startPosition = 0;
    /**
     * When above 0, the periodic check ends playback once the position is within skipEndMs + 100
     * ms of the end. Example: duration 600000 and skipEndMs 30000 end playback at a position of
     * 569900 or more.
     */
    private long skipEndMs = 0;
    /**
     * Kept across player instances; onPrepared applies it again with setVolume(0, 0) because each
     * new MediaPlayer starts unmuted.
     */
    private boolean outputMuted = false;
    private boolean looping = false;
    /**
     * Volume used by setOutputMute(false), so unmuting restores the last gain rather than full
     * volume.
     */
    private float audioGain = 1.0f;
    /**
     * Set by setExtraParameters key 3 when arg1 is 1 or 2; when true, shouldCheckBufferByPosition
     * returns false and MediaPlayer info events drive buffering instead.
     */
    private boolean bufferCheckDisabled = false; // 是否禁用按位置检测缓冲
    private int videoWidth = 0; // 视频宽
    private int videoHeight = 0; // 视频高

    /**
     * Written by onBufferingUpdate and read by getBufferPercent and f_bufferedAhead.
     */
    private int bufferPercent = 0; // 缓冲百分比
    /**
     * Stays -1 until setCgiDuration; when vinfo_duration_enable is set and it was never supplied,
     * the cast gives a baseDuration of -1.
     */
    private long cgiDuration = -1; // CGI回来的视频总时长
    /**
     * Position recorded when a buffer check starts; if it still matches the current position after
     * bufferTimeoutMs, the check reports an error.
     */
    private long bufferCheckPosition = 0;
    /**
     * Remembered so that startMediaPlayer applies it again after every start, including on a newly
     * created player.
     */
    private float playSpeed = 1.0f; // 倍速播放倍率
    /**
     * True between the buffering-start event (21) and the buffering-end event (22) that this class
     * sends or acts on.
     */
    private boolean buffering = false;
    /**
     * True for 1000 ms after setSurface swaps the surface of a live player; onError then reopens
     * the player instead of reporting the error.
     */
    private boolean surfaceChanging = false;
    private Surface surface;
    /**
     * Becomes true once a progress tick sees a position other than startPosition. The no-data
     * check and the auto-seek fire only while it is false.
     */
    private boolean dataReceived = false;

    private boolean autoSeeking = false; // 是否在自动试探Seek

    private HandlerThread handlerThread = null;
    private EventHandler eventHandler = null;

    /**
     * Each of these locks guards the check-then-set of one Future field, except playerLock, which
     * makes startMediaPlayer, handlePause and onSeekComplete exclusive.
     */
    private Object preparingLock = new Object();
    private Object checkStatusLock = new Object();
    private Object bufferInfoLock = new Object();
    private Object bufferLock = new Object();
    private Object progressLock = new Object();
    private Object playerLock = new Object();
    /**
     * Used only when it holds at least one entry, and read at each prepare, so changes apply to
     * the next prepare.
     */
    private Map<String, String> headers; // URL的HTTP头

    private boolean startAfterPrepare = false; // 是否在准备完成后立即播放
    /**
     * Records the state just before an audio-track switch; onPrepared restarts playback only when
     * this was STARTED or STARTED_SEEKING.
     */
    private ITVKPlayerBaseNew.PlayerState stateBeforeSwitch = ITVKPlayerBaseNew.PlayerState.IDLE;
    /**
     * The URL passed to setDataSource, which may be a proxy URL instead of the caller's URL.
     */
    private String url;

    //查询切换音轨为proxy url使用
    private ProxyManager proxyService = null;
    /**
     * Maps each requested track URL to its proxy task; releaseProxyTasks stops every task and
     * clears the map.
     */
    private Map<String, ProxyTaskInfo> proxyTasks;
    /**
     * The non-proxy URL of the last open; switching back to the default track and the
     * surface-change reopen in onError both play it.
     */
    private String originalUrl = null;
    /**
     * Selected custom track, or null or empty for the default audio; openPlayerByURL clears it
     * when the track has no task entry.
     */
    private String audioTrackUrl = null;
    /**
     * Monitor for the stop handshake: stop() waits on it and handleStop notifies it once the
     * release is done.
     */
    private final Object stopLock = new Object();

    /**
     * The MediaPlayer is created here, while the handler thread is obtained only on the first
     * open.
     */
    public SystemMediaPlayer2(Context context) {
        proxyTasks = new HashMap<>();
        outputMuted = false;

        handlerThread = null;
        eventHandler = null;
        this.context = context;
        this.mediaPlayer = new HookMediaPlayer();
    }

    /**
     * Accepted only in IDLE or STOPPED and only with a non-empty URL; otherwise the exception is
     * rethrown unchecked. The httpHeaders argument is not read: headers come from setHeaders. The
     * method binds a new EventHandler, moves to INITIALIZED, picks a direct or proxy URL, resets
     * per-playback counters and prepares at once if a surface is set. Otherwise setSurface starts
     * the prepare later.
     */
    @Override
    public void openPlayerByURL(String url, String[] httpHeaders, long parsedTimestamp, long skipEndMs) {
        try {
            // STOPPED is accepted so that an instance released by stop, completion or error can be
            // opened again.
            if (ITVKPlayerBaseNew.PlayerState.IDLE != playerState && PlayerState.STOPPED != playerState) {
                Logger.warn("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                        "OpenPlayerByURL errPlayerState:" + playerState);
                throw new Exception("OpenPlayerByURL:player error state: " + playerState);
            }
            if (TextUtils.isEmpty(url)) {
                Logger.warn("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                        "OpenPlayerByURL url is null");
                throw new Exception("OpenPlayerByURL:emptyURL: " + url);
            }
            try {
                if (null == handlerThread) {
                    // The handler thread survives between opens until handleResetAndRelease
                    // recycles it, but a new EventHandler is bound to it on every open.
                    handlerThread = ThreadManager.getInstance().obtainHandlerThread("TVK_SysMP");
                }
                eventHandler = new EventHandler(handlerThread.getLooper());
            } catch (Throwable e) {
                throw new Exception("OpenPlayerByURL failed, err: " + e.toString());
            }

            // setDataSourceAndPrepare rejects any other state, and setSurface posts the deferred
            // prepare only while the state is INITIALIZED, so this must come first.
            playerState = ITVKPlayerBaseNew.PlayerState.INITIALIZED;
            surfaceChanging = false;
            // With a custom track selected, an existing proxy URL is reused; if the entry has none
            // yet, a proxy task is created against the new source URL.
            if (!TextUtils.isEmpty(audioTrackUrl)) {
                if (proxyTasks.get(audioTrackUrl) != null && !TextUtils.isEmpty(proxyTasks.get(audioTrackUrl).proxyUrl)) {
                    this.url = proxyTasks.get(audioTrackUrl).proxyUrl;
                } else {
                    // If the track has no task entry, requestProxyUrl returns without work and the
                    // original url is played with no custom track selected.
                    ProxyTaskInfo taskInfo = proxyTasks.get(audioTrackUrl);
                    requestProxyUrl(url, taskInfo);
                    if (null == taskInfo) {
                        audioTrackUrl = null;
                    }
                    this.url = (null != taskInfo) ? taskInfo.proxyUrl : url;
                    // Keeps the source URL rather than the proxy URL, so switching back to the
                    // default track or reopening after a surface change plays the plain stream.
                    originalUrl = url;
                }
            } else {
                this.url = url;
                originalUrl = url;
            }
            // The timestamp is cast to int, so it must fit in an int number of milliseconds.
            this.startPosition = (int) parsedTimestamp;
            this.skipEndMs = skipEndMs;
            seekToStartPending = (this.startPosition > 0) ? true : false;

            // Clearing baseDuration makes the next getDurationMs, handleSeek or tick fetch the
            // duration of the new source.
            baseDuration = 0;
            currentPosition = 0;
            lastCheckPosition = 0;
            pausedPosition = 0;
            // Seeds the smoothed position with the requested start so that error reports and the
            // auto-seek target are sensible before the first tick.
            position = parsedTimestamp;
            progressTickCount = 0;
            dataReceived = false;

            // Every release path sets the player to null, so reopening after stop, completion or
            // error creates a new instance here.
            if (null == mediaPlayer) {
                mediaPlayer = new HookMediaPlayer();
            }
            if (null == mediaPlayer) {
                Logger.error("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                        "openAndPrepared() error, null pointer: ");
            } else {
                // Without a surface the prepare waits; setSurface posts message 1 while the state
                // is still INITIALIZED.
                if (null != surface) {
                    setDataSourceAndPrepare();
                } else {
                    Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                            "openPlayerByURL hold on, wait surface create.");
                }

                Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                        "openAndPrepared()");
            }
        } catch (Throwable ex) {
            // Rethrows the original exception unchanged, so callers see its real type even though
            // the method declares no checked exceptions.
            throw sneakyThrow(ex);
        }
    }

    // 播放器事件监听线程
    private class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the handler thread. Codes: 1 sets the data source and prepares, 2 starts, 3
         * pauses, 4 seeks (arg1 ms, arg2 flags), 5 stops, 6 releases and reports msg.obj as a
         * code, 7 reads size and duration, 8 applies the Float speed in msg.obj. Routing public
         * calls through here serializes the MediaPlayer work.
         */
        @Override
        public void handleMessage(Message msg) {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "EventHandler msg msg.what: " + msg.what + ", value: " + msg.what + ", arg1: "
                            + msg.arg1 + ", arg2: " + msg.arg2);
            switch (msg.what) {
                // A failed deferred prepare is turned into a message-6 release that carries code
                // 113003, the start position and the PREPARING ordinal, so the listener receives
                // it like any other error.
                case 1: {
                    try {
                        setDataSourceAndPrepare();
                    } catch (Exception e) {
                        Logger.printException("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", e);
                        Message m = Message.obtain(eventHandler);
                        m.what = 6;
                        m.obj = 113003;
                        m.arg1 = startPosition;
                        m.arg2 = ITVKPlayerBaseNew.PlayerState.PREPARING.ordinal();
                        m.sendToTarget();
                    }
                    break;
                }
                case 2: {
                    startMediaPlayer();
                    break;
                }
                case 3: {
                    handlePause();
                    break;
                }
                case 4: {
                    int msec = msg.arg1;
                    int flags = msg.arg2;
                    handleSeek(msec, flags);
                    break;
                }
                case 5: {
                    handleStop();
                    break;
                }
                case 6: {
                    handleResetAndRelease(msg);
                    break;
                }
                case 7: {
                    refreshVideoProfile();
                    break;
                }
                case 8: {
                    // msg.obj holds the Float boxed by setPlaySpeedRatio; the cast unboxes it.
                    handlePlaySpeed((float) msg.obj);
                    break;
                }
                default:
                    Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "eventHandler unknow msg");
                    break;
            }
        }
    }

    /**
     * Installs the listeners, sets the data source (with headers only when there are some and the
     * API level is at least 14), binds the surface, selects the music stream and calls
     * prepareAsync. It then arms the preparing timer. Any failure is logged and rethrown before
     * the timer is armed; the open-time caller rethrows it and the message-1 caller turns it into
     * code 113003.
     */
    private void setDataSourceAndPrepare() throws Exception {
        if (playerState != ITVKPlayerBaseNew.PlayerState.INITIALIZED || null == mediaPlayer) {
            throw new Exception("mediaplayer state err, state:" + playerState);
        }
        mediaPlayer.setOnPreparedListener(onPreparedListener);
        mediaPlayer.setOnCompletionListener(onCompletionListener);
        mediaPlayer.setOnErrorListener(onErrorListener);
        mediaPlayer.setOnInfoListener(onInfoListener);
        mediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
        mediaPlayer.setOnSeekCompleteListener(onSeekCompleteListener);
        mediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
        try {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "mUrl = " + url);
            if (null != headers && headers.size() >= 1) {
                if (Build.VERSION.SDK_INT >= 14) {
                    Uri uri = Uri.parse(url);
                    mediaPlayer.setDataSource(context, uri, headers);
                } else {
                    mediaPlayer.setDataSource(url);
                }
            } else {
                mediaPlayer.setDataSource(url);
            }

            mediaPlayer.setSurface(surface);

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Set before prepareAsync because onPrepared ignores the callback in any state other
            // than PREPARING.
            playerState = ITVKPlayerBaseNew.PlayerState.PREPARING;
            mediaPlayer.prepareAsync();

            // Looping set earlier with setLoopback went to the old player, so it is applied again
            // to each new instance here.
            if (looping) {
                mediaPlayer.setLooping(looping);
            }
        } catch (Exception e) {
            Logger.printException("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", e);
            throw e;
        }

        // Reached only after a successful prepareAsync; onPrepared cancels the timer, so it fires
        // only if preparing stalls.
        startPreparingTimer();
    }

    /**
     * Not used by this player; the call returns with no effect.
     */
    @Override
    public void refreshPlayer() {
        return;
    }

    /**
     * Works asynchronously: handlePause changes the state later on the handler thread. Before any
     * open there is no handler, and the call does nothing.
     */
    @Override
    public void pause() {
        Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                "pause");
        if (null != eventHandler) {
            Message msg = Message.obtain(eventHandler);
            msg.what = 3;
            msg.sendToTarget();
        }
    }

    /**
     * From PREPARED it posts the start, resets dataReceived, starts the 400 ms progress timer and,
     * when position-based buffer checks apply, arms the no-data check and a delayed auto-seek.
     * From PAUSED or PAUSED_SEEKING it only posts the resume. Every other state returns unchanged.
     * The new state is set on the calling thread before the handler calls MediaPlayer.start.
     */
    @SuppressLint("NewApi")
    @Override
    public void start() {
        if (ITVKPlayerBaseNew.PlayerState.PREPARED == playerState) {
            eventHandler.sendEmptyMessage(2);
            dataReceived = false;

            startProgressTimer();
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "start(), isAllowCheckBufferByPosition = " + shouldCheckBufferByPosition());

            if (shouldCheckBufferByPosition()) {
                startCheckStatusTimer();
                eventHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If no data has arrived by the configured delay, the player is not paused
                        // and the no-data timeout exceeds 10000 ms, it seeks 500 ms past the
                        // smoothed position with absolute flag 2. Example: position 30000 seeks to
                        // 30500. This runs directly on the handler thread, and autoSeeking keeps
                        // getCurrentPositionMs from reporting the jump.
                        if (!dataReceived
                                && noDataTimeoutMs > 10000L
                                && playerState != ITVKPlayerBaseNew.PlayerState.PAUSED) {
                            autoSeeking = true;
                            handleSeek(
                                    (int) (position + 500L),
                                    2);
                        }

                    }
                }, TVKMediaPlayerConfig.PlayerConfig.start_auto_seek_delay_time.getValue().longValue());
            }
        } else if (ITVKPlayerBaseNew.PlayerState.PAUSED == playerState
                || ITVKPlayerBaseNew.PlayerState.PAUSED_SEEKING == playerState) {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "Resume");
            eventHandler.sendEmptyMessage(2);
        } else {
            return;
        }

        // Setting the state here makes isPlaying true at once; a resume from PAUSED_SEEKING
        // becomes STARTED_SEEKING so that onSeekComplete later moves it to STARTED.
        if(playerState == ITVKPlayerBaseNew.PlayerState.PAUSED_SEEKING)
            playerState = ITVKPlayerBaseNew.PlayerState.STARTED_SEEKING;
        else
        playerState = ITVKPlayerBaseNew.PlayerState.STARTED;
    }

    /**
     * Runs on the handler thread under playerLock, so it cannot interleave with onSeekComplete. A
     * speed other than 1.0 is applied again after MediaPlayer.start, and the duration is refreshed
     * from the configured source.
     */
    private void startMediaPlayer() {
        synchronized (playerLock) {
            mediaPlayer.start();
            if (playSpeed != 1.0f) {
                handlePlaySpeed(playSpeed);
            }
            if(TVKMediaPlayerConfig.PlayerConfig.vinfo_duration_enable.getValue().booleanValue()) {
                baseDuration = (int)cgiDuration;
            } else {
                baseDuration = mediaPlayer.getDuration();
            }
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "mBaseDuration=" + baseDuration);
        }
    }

    /**
     * Acts only in STARTED or STARTED_SEEKING. A pause during a seek becomes PAUSED_SEEKING
     * without saving pausedPosition, because onSeekComplete saves it when the seek lands. An
     * exception from MediaPlayer.pause is logged while the state stays paused.
     */
    private void handlePause() {
        Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "handlePause");
        synchronized (playerLock) {
            if ((ITVKPlayerBaseNew.PlayerState.STARTED == playerState)
                    || (ITVKPlayerBaseNew.PlayerState.STARTED_SEEKING == playerState)) {
                if(playerState == PlayerState.STARTED_SEEKING)
                    playerState = PlayerState.PAUSED_SEEKING;
                else {
                    playerState = ITVKPlayerBaseNew.PlayerState.PAUSED;
                    pausedPosition = position;
                }
                Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "pause()");
                try {
                    mediaPlayer.pause();
                } catch (Exception e) {
                    Logger.error("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "[handlPause] " + e.toString());
                }

            } else {
                Logger.error("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "handlePause, current state:" + playerState + ", no support pause.");
            }
        }
    }

    /**
     * A second stop after STOPPED returns immediately. In asynchronous mode with no handler,
     * meaning the player was never opened or was already released, nothing happens; otherwise the
     * release runs on the handler thread or, in synchronous mode, directly on the caller's thread.
     */
    @Override
    public void stop() {

        if (playerState == ITVKPlayerBaseNew.PlayerState.STOPPED) {
            Logger.warn("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "Stop:error state: " + playerState);
            return;
        }

        // In asynchronous mode, the stop message is put at the front of the queue so it runs
        // before pending seeks or starts. The caller then blocks for up to 2500 ms until
        // handleStop notifies stopLock, and returns after that time even if release has not
        // finished.
        if (TVKMediaPlayerConfig.PlayerConfig.sys_player_asyn_stop.getValue().booleanValue()) {
            if (null != eventHandler) {
                synchronized (stopLock) {
                    Message msg = Message.obtain();
                    msg.what = 5;
                    eventHandler.sendMessageAtFrontOfQueue(msg);

                    try {
                        stopLock.wait(2500L);
                    } catch (InterruptedException e) {
                        // An interrupted wait is rethrown unchecked, so the caller sees the
                        // InterruptedException itself.
                        throw sneakyThrow(e);
                    }
                }
            }
        } else {
            handleStop();
        }

    }

    /**
     * Marks STOPPED, then releases the player, timers, proxy tasks and handler thread; exceptions
     * are logged and swallowed. The stopLock notify runs even after an exception, so a waiting
     * stop() is released in either case.
     */
    private void handleStop() {

        if (playerState == ITVKPlayerBaseNew.PlayerState.STOPPED) {
            Logger.warn("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "Stop:error state: " + playerState);
        }

        playerState = ITVKPlayerBaseNew.PlayerState.STOPPED;

        try {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "handleStop()");
            // With a null message the release stops the player, reports nothing to the listener
            // and recycles the handler thread, even when it is the thread running this code.
            handleResetAndRelease(null);
            // handleResetAndRelease has already cleared the tasks, so this call finds an empty map
            // or no ProxyManager and returns.
            releaseProxyTasks();
        } catch (Exception e) {
            Logger.error("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "stop_Async exception: ");

        }

        if (TVKMediaPlayerConfig.PlayerConfig.sys_player_asyn_stop.getValue().booleanValue()) {
            synchronized (stopLock) {
                stopLock.notify();
            }
            Logger.error("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "MediaPlayer release finish.");
        }
    }

    /**
     * Before the player is prepared nothing is sent to MediaPlayer; an absolute seek (flag 2) only
     * replaces the start position, and onPrepared then seeks to it. Other flags are ignored in
     * those states. In any later state the seek is posted as message 4, and handleSeek checks the
     * state when it runs.
     */
    @Override
    public void seekTo(int msec, int flags) {
        if (ITVKPlayerBaseNew.PlayerState.IDLE == playerState
                || ITVKPlayerBaseNew.PlayerState.INITIALIZED == playerState
                || ITVKPlayerBaseNew.PlayerState.PREPARING == playerState) {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "system player seekto state:" + playerState + ", value" + msec);
            if (2 == flags) {
                position = msec;
                startPosition = msec;
            }
        } else {
            if (null != eventHandler) {
                Message msg = Message.obtain(eventHandler);
                msg.what = 4;
                msg.arg1 = msec;
                msg.arg2 = flags;
                msg.sendToTarget();
            }
        }
    }

    /**
     * Accepts STARTED, PAUSED, PREPARED and both seeking states. Playing states become
     * STARTED_SEEKING, paused ones PAUSED_SEEKING, and PREPARED stays as it is. Flags 2 and 16
     * seek to msec, flag 4 treats msec as a percentage, and any other flag restores the old state
     * without seeking. When position-based checks apply, a new seek sends buffering-start (21) and
     * arms the buffer timer.
     */
    private void handleSeek(int msec, int flags) {
        Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                "system player handleSeek state:" + playerState + ", value" + msec);
        if ((ITVKPlayerBaseNew.PlayerState.STARTED == playerState)
                || (ITVKPlayerBaseNew.PlayerState.PAUSED == playerState)
                || (ITVKPlayerBaseNew.PlayerState.STARTED_SEEKING == playerState)
                || (ITVKPlayerBaseNew.PlayerState.PAUSED_SEEKING == playerState)
                || (ITVKPlayerBaseNew.PlayerState.PREPARED == playerState)) {

            ITVKPlayerBaseNew.PlayerState stateBeforeSeek = playerState;
            if (ITVKPlayerBaseNew.PlayerState.STARTED == playerState || ITVKPlayerBaseNew.PlayerState.STARTED_SEEKING == playerState) {
                playerState = ITVKPlayerBaseNew.PlayerState.STARTED_SEEKING;
            } else if (ITVKPlayerBaseNew.PlayerState.PAUSED == playerState || ITVKPlayerBaseNew.PlayerState.PAUSED_SEEKING == playerState) {
                playerState = ITVKPlayerBaseNew.PlayerState.PAUSED_SEEKING;
            }

            // The duration is fetched lazily because a percentage seek needs it and it may still
            // be unknown right after prepare.
            if(baseDuration <= 0) {
                if(TVKMediaPlayerConfig.PlayerConfig.vinfo_duration_enable.getValue().booleanValue()) {
                    baseDuration = (int)cgiDuration;
                } else {
                    baseDuration = mediaPlayer.getDuration();
                }
            }

            int totalTime = baseDuration;

            // 系统播放器时长无效时用cgi的时长
            if(totalTime <= 0 && cgiDuration > 0) {
                Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                        "handleSeek: system duration :" + totalTime + ", use cgi duration: " + cgiDuration);
                totalTime = (int)cgiDuration;
            }

            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "In SysPlayer SeekTo: value= " + msec + " mode= " + flags + " duration= "
                            + totalTime);
            if (flags == 2 || flags == 16) {
                position = msec;
                seekTargetPosition = msec;
                mediaPlayer.seekTo(msec);
                // When buffering is already running, only the baseline moves, so the pending timer
                // compares the later position with the seek target rather than the old spot.
                if (buffering) {
                    bufferCheckPosition = msec;
                } else {
                    if (shouldCheckBufferByPosition()) {
                        buffering = true;
                        notifyCallback(21, 0, 0, null);
                        startCheckBufferTimer();
                    }
                }
            } else if (flags == 4) {
                // 按百分比seek
                int realPosition = totalTime * msec / 100;

                seekTargetPosition = position = realPosition;
                mediaPlayer.seekTo(realPosition);
                if (buffering) {
                    bufferCheckPosition = realPosition;
                } else {
                    if (shouldCheckBufferByPosition()) {
                        buffering = true;
                        notifyCallback(21, 0, 0, null);
                        startCheckBufferTimer();
                    }
                }
            } else {
                Logger.warn("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                        "Wrong Seek Mode: " + flags);
                // An unknown flag undoes the switch to a seeking state, so no onSeekComplete is
                // expected.
                playerState = stateBeforeSeek;
            }
        } else {
            Logger.warn("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "SeekTo:error state:" + playerState);
        }

    }

    /**
     * Up to PREPARED and after STOPPED it returns the cached value without asking MediaPlayer. In
     * later states it refills a value of 0 or less from the configured source, and a failure there
     * is only logged. The result can be -1 when the CGI duration is in use but was never supplied.
     */
    @Override
    public long getDurationMs() {
        if (null == mediaPlayer
                || ITVKPlayerBaseNew.PlayerState.IDLE == playerState
                || ITVKPlayerBaseNew.PlayerState.INITIALIZED == playerState
                || ITVKPlayerBaseNew.PlayerState.PREPARING == playerState
                || ITVKPlayerBaseNew.PlayerState.PREPARED == playerState
                || ITVKPlayerBaseNew.PlayerState.STOPPED == playerState) {
            return baseDuration;

        }

        if (baseDuration <= 0) {
            try {
                if(TVKMediaPlayerConfig.PlayerConfig.vinfo_duration_enable.getValue().booleanValue()) {
                    baseDuration = (int)cgiDuration;
                } else {
                    baseDuration = mediaPlayer.getDuration();
                }
            } catch (Exception e) {
                Logger.printException("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", e);
            }
        }

        return baseDuration;

    }

    /**
     * Never asks MediaPlayer directly; it reports currentPosition, which progress ticks refresh,
     * with substitutions. PREPARED reports startPosition, a seek reports its target unless it is
     * an auto-seek, and PAUSED returns pausedPosition when it is above 0, leaving lastPosition
     * unchanged. It then replaces out-of-range values and auto-seek targets with lastPosition.
     */
    @Override
    public long getCurrentPositionMs() {
        if (null == mediaPlayer
                || ITVKPlayerBaseNew.PlayerState.IDLE == playerState
                || ITVKPlayerBaseNew.PlayerState.INITIALIZED == playerState
                || ITVKPlayerBaseNew.PlayerState.PREPARING == playerState
                || ITVKPlayerBaseNew.PlayerState.STOPPED == playerState) {
            // 此状态下使用上次记录的位置
        }else{
            if(playerState == PlayerState.PREPARED){
                currentPosition = startPosition;
            }else if (playerState == PlayerState.STARTED_SEEKING
                    ||playerState == PlayerState.PAUSED_SEEKING) {
                if(!autoSeeking){//Seeking过程中不能获取接口
                    currentPosition = (int)seekTargetPosition;
                }
            }else if (playerState == PlayerState.PAUSED){
                if(pausedPosition > 0){
                    return pausedPosition;
                }
            }
        }
        // Example: duration 100000, currentPosition 100400 and lastPosition 99800 return 99800; a
        // duration of 0 or less disables this clamp.
        if (currentPosition > baseDuration && baseDuration > 0) {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "getCurrentPositionMs, position error , posi: " + currentPosition + ", lastPosi: " + lastPosition + ", duration: " + baseDuration);
            currentPosition = lastPosition;
        }
        // During an auto-seek a position equal to the target is replaced by the previous value, so
        // the 500 ms jump is reported only once playback moves on.
        if (autoSeeking && currentPosition == (int) seekTargetPosition) {
            currentPosition = lastPosition;
        }
        lastPosition = currentPosition;

        return lastPosition;
    }

    @Override
    public long getPlayerBufferLenMs() {
        return f_bufferedAhead();
    }

    // 已缓冲但未播放的时长
    private long f_bufferedAhead() {
        // Buffered-ahead time is the buffered fraction of the duration minus the position.
        // Example: 600000 × 50 / 100 − 120000 = 180000 ms. The result is negative while the
        // percentage lags behind the position, such as before the first buffering update.
        return getDurationMs() * getBufferPercent() / 100 - getCurrentPositionMs();
    }

    /**
     * MediaPlayer reports no download rate here, so the value is always 0.
     */
    @Override
    public int getDownloadSpeed() {
        return 0;
    }

    @Override
    public int getBufferPercent() {
        return bufferPercent;
    }

    /**
     * Returns 0 before PREPARED and after STOPPED. Otherwise the cached width is returned and
     * MediaPlayer is asked only while the cache holds 0 or less. onInfo, onVideoSizeChanged and
     * refreshVideoProfile also update the cache.
     */
    @Override
    public int getVideoWidth() {
        int res = 0;
        if (null == mediaPlayer
                || ITVKPlayerBaseNew.PlayerState.IDLE == playerState
                || ITVKPlayerBaseNew.PlayerState.INITIALIZED == playerState
                || ITVKPlayerBaseNew.PlayerState.PREPARING == playerState
                || ITVKPlayerBaseNew.PlayerState.STOPPED == playerState) {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "getVideoWidth() is called in improper situation: " + playerState);
        } else {
            if (videoWidth <= 0) {
                videoWidth = mediaPlayer.getVideoWidth();
            }
            res = videoWidth;
        }

        return res;
    }

    /**
     * Same rules as getVideoWidth, applied to the height cache.
     */
    @Override
    public int getVideoHeight() {
        int res = 0;
        if (null == mediaPlayer
                || ITVKPlayerBaseNew.PlayerState.IDLE == playerState
                || ITVKPlayerBaseNew.PlayerState.INITIALIZED == playerState
                || ITVKPlayerBaseNew.PlayerState.PREPARING == playerState
                || ITVKPlayerBaseNew.PlayerState.STOPPED == playerState) {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "getVideoHeight() is called in improper situation: " + playerState);
        } else {
            if (videoHeight <= 0) {
                videoHeight = mediaPlayer.getVideoHeight();
            }
            res = videoHeight;
        }

        return res;
    }

    /**
     * Always returns 0; the state check only picks which log line is written.
     */
    @Override
    public int getVideoRotation() {
        if (null == mediaPlayer
                || ITVKPlayerBaseNew.PlayerState.IDLE == playerState
                || ITVKPlayerBaseNew.PlayerState.INITIALIZED == playerState
                || ITVKPlayerBaseNew.PlayerState.PREPARING == playerState
                || ITVKPlayerBaseNew.PlayerState.STOPPED == playerState) {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "getVideoRotation() is called in improper situation: " + playerState);
        } else {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "getVideoRotation() is unsupported by system player");
        }

        return 0;
    }

    @Override
    public int getPlayerType() {
        return 1;
    }

    /**
     * Decided from playerState alone, so it is true as soon as start() sets STARTED, before the
     * handler has called MediaPlayer.start, and stays true during a seek.
     */
    @Override
    public boolean isPlaying() {
        boolean tis = false;
        if (null == mediaPlayer) {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "isPlaying() is called when mMediaPlayer is null!");
        } else if (ITVKPlayerBaseNew.PlayerState.STARTED == playerState
                || ITVKPlayerBaseNew.PlayerState.STARTED_SEEKING == playerState) {
            tis = true;
        } else {
            tis = false;
        }

        return tis;
    }

    /**
     * Also decided from playerState alone; a seek issued while paused still counts as paused.
     */
    @Override
    public boolean isPaused() {
        boolean tis = false;

        if (ITVKPlayerBaseNew.PlayerState.PAUSED == playerState
                || ITVKPlayerBaseNew.PlayerState.PAUSED_SEEKING == playerState) {
            tis = true;
        } else {
            tis = false;
        }

        return tis;
    }

    /**
     * One-shot check after noDataTimeoutMs; the null check keeps at most one pending. It posts
     * release code 113002 when the position still equals startPosition, no data has arrived, the
     * duration is known and the player is not paused. The task is cancelled only by the release
     * paths, not when data arrives.
     */
    private void startCheckStatusTimer() {
        synchronized (checkStatusLock) {
            if (null == checkStatusFuture) {
                checkStatusFuture = MessageUtils.getScheduledExecutor().schedule(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (null != mediaPlayer
                                        && getCurrentPositionMs() == startPosition
                                        && !dataReceived
                                        && getDurationMs() > 0
                                        && playerState != ITVKPlayerBaseNew.PlayerState.PAUSED) {
                                    Logger.error("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                                            "mCheckStatus, post PLAYER_SYSPLAYER_PREPARED_BUT_NODATA");
                                    if (null != eventHandler) {
                                        Message msg = Message.obtain(eventHandler);
                                        msg.what = 6;
                                        msg.obj = 113002;
                                        msg.arg1 = startPosition;
                                        msg.arg2 = ITVKPlayerBaseNew.PlayerState.STARTED.ordinal();
                                        msg.sendToTarget();
                                    }
                                }
                            }
                        }, noDataTimeoutMs, TimeUnit.MILLISECONDS);

            }
        }
    }

    /**
     * cancel(true) also interrupts the task if it is running; clearing the field lets the next
     * start arm it again.
     */
    private synchronized void cancelCheckStatusTimer() {
        synchronized (checkStatusLock) {
            if (null != checkStatusFuture) {
                checkStatusFuture.cancel(true);
                checkStatusFuture = null;
            }
        }
    }

    /**
     * One-shot check after preparingTimeoutMs: if prepare has not finished, it posts release code
     * 113001 with the PREPARING ordinal. onPrepared cancels it, and so does every release.
     */
    private void startPreparingTimer() {
        synchronized (preparingLock) {
            if (null == preparingFuture) {
                preparingFuture = MessageUtils.getScheduledExecutor().schedule(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (playerState == ITVKPlayerBaseNew.PlayerState.PREPARING) {
                                    Logger.error("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                                            "mCheckPreparingStatus, post PLAYER_SYSPLAYER_PREPARE_TIMEOUT");
                                    if (null != eventHandler) {
                                        Message msg = Message.obtain(eventHandler);
                                        msg.what = 6;
                                        msg.obj = 113001;
                                        msg.arg1 = startPosition;
                                        msg.arg2 = ITVKPlayerBaseNew.PlayerState.PREPARING.ordinal();
                                        msg.sendToTarget();
                                    }
                                }
                            }
                        }, preparingTimeoutMs, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Called from onPrepared and the release paths; setting the field to null is what lets
     * startPreparingTimer schedule again on the next open.
     */
    private synchronized void cancelPreparingTimer() {
        synchronized (preparingLock) {
            if (null != preparingFuture) {
                preparingFuture.cancel(true);
                preparingFuture = null;
            }
        }
    }

    /*
     * 缓冲播放时,判断缓冲状态
     */
    private void startCheckBufferTimer() {
        // Takes the current position as the baseline, using startPosition when it is 0, and sets
        // buffering. One bufferTimeoutMs later it checks once: a changed position ends buffering
        // with event 22; an unchanged position while PAUSED just clears the flag; otherwise it
        // posts release code 113009 with the baseline. While a check is pending, further calls
        // only move the baseline.
        Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "startCheckBufferTimer");
        bufferCheckPosition = getCurrentPositionMs();
        if(0 == bufferCheckPosition){
            bufferCheckPosition = startPosition;
        }
        buffering = true;
        synchronized (bufferLock) {
            if (null == bufferFuture) {
                bufferFuture = MessageUtils.getScheduledExecutor().schedule(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (bufferCheckPosition != getCurrentPositionMs()) {
                                    Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                                            "mCheckBufferStatus, position not equal");
                                    // 缓冲完毕
                                    destroyCheckBufferTimer();
                                    // Refreshing lastBufferPosition keeps the next periodic check
                                    // from seeing a stall right after buffering ends.
                                    lastBufferPosition = getCurrentPositionMs();
                                    buffering = false;
                                    notifyCallback(22, 0, 0, null);
                                    Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                                            "mCheckBufferStatus: PLAYER_INFO_ENDOF_BUFFERING.");
                                } else {
                                    if (ITVKPlayerBaseNew.PlayerState.PAUSED == playerState) {
                                        Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                                                "mCheckBufferStatus, paused state");
                                        buffering = false;

                                    } else {
                                        Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                                                "mCheckBufferStatus post error");
                                        if (null != eventHandler) {
                                            Message msg = Message.obtain(eventHandler);
                                            msg.what = 6;
                                            msg.obj = 113009;
                                            msg.arg1 = (int)bufferCheckPosition;
                                            msg.arg2 = playerState.ordinal();
                                            msg.sendToTarget();
                                        }

                                        buffering = false;
                                    }
                                }
                            }
                        }, bufferTimeoutMs, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Clearing the flag here as well means every caller that cancels the check also ends the
     * buffering state, even when no timer was pending.
     */
    private synchronized void destroyCheckBufferTimer() {
        Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "destroyCheckBufferTimer");
        buffering = false;

        synchronized (bufferLock) {
            if (null != bufferFuture) {
                bufferFuture.cancel(true);
                bufferFuture = null;
            }
        }
    }

    // 播放进度监听, 定时检查播放进度
    private void startProgressTimer() {
        // Runs onProgressTick every 400 ms on the shared scheduled executor, starting at once. It
        // keeps running through pauses and stops only through the release paths.
        synchronized (progressLock) {
            if (null == progressFuture) {
                progressFuture = MessageUtils.getScheduledExecutor().scheduleAtFixedRate(
                        new Runnable() {
                            @Override
                            public void run() {
                                onProgressTick();
                            }
                        },
                        0L, 400L, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Only the release paths call this, so progress tracking spans the whole time from start() to
     * release.
     */
    private synchronized void cancelProgressTimer() {
        synchronized (progressLock) {
            if (null != progressFuture) {
                progressFuture.cancel(true);
                progressFuture = null;
            }
        }
    }

    /**
     * Each tick refreshes the smoothed position and the data-arrival flag. Every fourth tick it
     * also checks skip-end and, when position-based checks apply, starts or ends buffering based
     * on whether the position moved since the last check.
     */
    private void onProgressTick() {

        {
            // A raw reading is accepted when it is positive, differs from position and is either
            // less than 1500 ms past position or less than 1500 ms past the previous raw reading.
            // Example: position 10000 and raw 60000 after a jump is rejected; the next raw 60400
            // is within 400 ms of 60000 and is accepted. Backward moves always pass because the
            // difference is negative.
            currentPosition = (int)getSystemPosition();
            if ((currentPosition != position)
                    && (currentPosition > 0)
                    && (currentPosition - position < 1500L || (lastCheckPosition > 0 && currentPosition
                            - lastCheckPosition < 1500L))) {
                position = currentPosition;
            }
            lastCheckPosition = currentPosition;

            // The checks below use the corrected public position, so a seek target or start
            // position counts as the position.
            long curPosition = getCurrentPositionMs();
            if (null != mediaPlayer && (curPosition > 0 || dataReceived)
                    && getDurationMs() > 0) {
                if (!dataReceived) {
                    // The first position other than the start means playback produced data; that
                    // also ends any auto-seek, so real positions are reported again.
                    if (curPosition != startPosition) {
                        dataReceived = true;
                        if (autoSeeking) {
                            autoSeeking = false;
                        }
                    }
                }

                progressTickCount++;
                // 每4次定时做一次播放进度的检查
                if (progressTickCount % 4 == 0) {
                    progressTickCount = 0;

                    // The release message carries code 0, which the release treats as a normal
                    // end: the player is stopped and the listener gets event 0.
                    if (0 < baseDuration && skipEndMs > 0
                            && (baseDuration - curPosition - skipEndMs <= 100)) {
                        Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                                "checkBuffingEvent, skip end, mBaseDuration: " + baseDuration
                                        + ", curPosition:" + curPosition + ", mSkipEndMilsec:" + skipEndMs);
                        if (null != eventHandler) {
                            Message msg = Message.obtain(eventHandler);
                            msg.what = 6;
                            msg.obj = 0;
                            msg.sendToTarget();
                        }
                        // Returning skips the buffering checks for this tick, because the release
                        // has already been queued.
                        return;
                    }

                    if (shouldCheckBufferByPosition()) {
                        if (buffering) {// 判断缓冲是否结束
                            // Buffering cannot continue outside playback, so it is ended at once,
                            // and event 22 carries the position.
                            if (playerState == PlayerState.IDLE
                                    || playerState == PlayerState.INITIALIZED
                                    || playerState == PlayerState.PREPARING
                                    || playerState == PlayerState.PREPARED
                                    || playerState == PlayerState.PAUSED
                                    || playerState == PlayerState.STOPPED) {
                                destroyCheckBufferTimer();
                                lastBufferPosition = curPosition;
                                buffering = false;
                                notifyCallback(22,
                                        (int) curPosition, 0, null);

                                Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                                        "checkBuffing(): PLAYER_INFO_ENDOF_BUFFERING is sent in status "
                                                + playerState);
                            } else if (playerState == PlayerState.PAUSED_SEEKING
                                    || playerState == PlayerState.STARTED_SEEKING) { // 已经开始SEEK但是还没有回调ONSEEKCOMPLETED
                                Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                                        "checkBuffing(): SEEKING's END_OF_BUFFERING will be sent in onSeekComplete, status "
                                                + playerState);
                            } else if (playerState == PlayerState.STARTED) { // ONSEEKCOMPLETED后会转换到STARTED
                                // While playing, any change of position since the last check means
                                // data flows again.
                                if (lastBufferPosition != curPosition) {
                                    destroyCheckBufferTimer();
                                    lastBufferPosition = curPosition;
                                    buffering = false;
                                    notifyCallback(
                                            22, 0, 0, null);
                                    Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                                            "checkBuffing(): PLAYER_INFO_ENDOF_BUFFERING is sent because pos is changed.");
                                }
                            } else {
                                Logger.warn("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                                        "checkBuffing(): We find a unproceeded status " + playerState);
                            }
                        } else { // buffering == false， 检测当前是否有缓冲发生
                            if(playerState == PlayerState.IDLE
                                    || playerState == PlayerState.INITIALIZED
                                    || playerState == PlayerState.PREPARING
                                    || playerState == PlayerState.PREPARED
                                    || playerState == PlayerState.PAUSED
                                    || playerState == PlayerState.STOPPED
                                    || playerState == PlayerState.PAUSED_SEEKING
                                    || playerState == PlayerState.STARTED_SEEKING) {
                                // 这些状态下不检测缓冲
                            } else if (playerState == PlayerState.STARTED) {
                                // A nonzero position unchanged over one check interval (about 1.6
                                // s) counts as a stall. The first such stall after a seek
                                // completes into STARTED is ignored once through skipBufferCheck.
                                if (lastBufferPosition == curPosition && curPosition != 0) {
                                    if (skipBufferCheck) {
                                        skipBufferCheck = false;
                                        return;
                                    }

                                    if (0 == baseDuration) {
                                        try {
                                            if(TVKMediaPlayerConfig.PlayerConfig.vinfo_duration_enable.getValue().booleanValue()) {
                                                baseDuration = (int)cgiDuration;
                                            } else {
                                                baseDuration = mediaPlayer.getDuration();
                                            }
                                        } catch (Exception e) {
                                            Logger.printException("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", e);
                                        }
                                    }
                                    // A position equal to the duration means the end was reached,
                                    // not a stall.
                                    if (baseDuration == curPosition) {
                                        return;
                                    }
                                    // 当前pos与上次pos相同，播放期间可能有缓冲

                                    buffering = true;
                                    notifyCallback(21, 0, 0, null);
                                    startCheckBufferTimer();
                                } else {
                                    // Keeps the latest moving position as the baseline for the
                                    // next check.
                                    lastBufferPosition = curPosition;
                                }
                            } else {
                                Logger.warn("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                                        "checkBuffing(): We find a unproceeded status "
                                                + playerState);
                            }
                        }
                    }
                }
            }

        }

    }

    /**
     * Position at the previous periodic check or seek completion; a stall is detected when the
     * next check sees the same value.
     */
    private long lastBufferPosition = 0;
    /**
     * Set by onSeekComplete and consumed by the next stall detection, so the first unchanged check
     * after a seek does not start buffering.
     */
    private boolean skipBufferCheck = false;
    /**
     * A null value in any of these fields means the matching timer is not scheduled; each start
     * method tests it under its own lock.
     */
    private Future<?> preparingFuture = null;
    private Future<?> checkStatusFuture = null;
    private Future<?> progressFuture = null;
    private java.util.concurrent.Future<?> bufferFuture = null;
    private Future<?> bufferInfoFuture = null;

    /**
     * The played time is not tracked by this player, so the value is always 0.
     */
    @Override
    public long getPlayedDurationMs() {
        return 0;
    }

    /**
     * Holds a single listener; notifyCallback copies the field before each call, so replacing it
     * takes effect for the next event.
     */
    @Override
    public void setEventListener(ITVKPlayerBaseNew.PlayerEventListener callback) {
        this.playerCallback = callback;
    }

    /**
     * Data callbacks are not produced by this player, so the listener is not kept.
     */
    @Override
    public void setDataListener(PlayerDataListener listener) {}

    /**
     * Requests are not produced by this player, so the listener is not kept.
     */
    @Override
    public void setRequestListener(PlayerRequestListener listener) {}

    /**
     * Stored for captureListener to forward capture results.
     */
    @Override
    public void setCaptureListener(PlayerCaptureListener listener) {
        this.captureCallback = listener;
    }

    /**
     * The same object is ignored. While INITIALIZED it starts the prepare that openPlayerByURL
     * deferred. In any other state it swaps the surface on the current player right away and opens
     * a 1000 ms window in which onError reopens instead of reporting; a null surface is passed on
     * as it is.
     */
    @Override
    public void setSurface(Surface s) {
        // 相同的Surface对象，不做处理
        if (this.surface == s) {
            Logger.warn("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "same surface, no handle.");
        } else {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "setSurface, surface:" + s);
            this.surface = s;

            if(playerState == ITVKPlayerBaseNew.PlayerState.INITIALIZED) {
                eventHandler.sendEmptyMessage(1);
            } else {
                surfaceChanging = true;
                // Each change schedules its own reset, so a second change within the window can be
                // shortened by the first change's timer.
                MessageUtils.getScheduledExecutor().schedule(new Runnable() {
                    @Override
                    public void run() {
                        surfaceChanging = false;
                    }
                }, 1000L, TimeUnit.MILLISECONDS);

                try {
                    if (null != mediaPlayer) {
                        mediaPlayer.setSurface(this.surface);
                    }
                    if (null != surface) {
                        if (!surface.isValid()) {
                            Logger.error("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                                    "surface is invalid");
                        }
                    }
                } catch (Exception e) {
                    Logger.printException("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", e);
                }
            }
        }
    }


    /**
     * The map is read at the next setDataSourceAndPrepare, so it affects only later prepares.
     */
    @Override
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Calls the full version with arg2 and arg3 set to 0, so key 44 through this overload sets
     * both timeouts to 0 ms.
     */
    @Override
    public void setExtraParameters(int key, int arg1) {
        setExtraParameters(key, arg1, 0L, 0L);
    }

    /**
     * Key 44 sets the buffer and no-data timeouts from arg2, key 3 disables position-based buffer
     * checks when arg1 is 1 or 2 and enables them otherwise, and key 46 sets the preparing timeout
     * from arg1; other keys are ignored. The new timeouts apply to timers scheduled afterwards.
     */
    @Override
    public void setExtraParameters(int key, int arg1, long arg2, long arg3) {
        if (44 == key) {
            try {
                Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                        "setExtraParameters() PLAYER_BASE_KEY_BUFFER_TIMEOUT: " + arg2);
                // arg2 is the timeout in milliseconds. Both the buffer timeout and the no-data
                // timeout take the same value.
                bufferTimeoutMs = arg2;
                noDataTimeoutMs = arg2;

            } catch (Exception e) {
                Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                        "setExtraParameters() PLAYER_BASE_KEY_BUFFER_TIMEOUT, exception");
            }
        } else if (3 == key) {
            if(arg1 == 1 || arg1 == 2) {
                bufferCheckDisabled = true;
            } else {
                bufferCheckDisabled = false;
            }
        } else if(46 == key) {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "setExtraParameters() PLAYER_BASE_KEY_PREPARING_TIMEOUT: " + arg1);
            preparingTimeoutMs = arg1;
        }
    }

    /**
     * Definition switching by URL is not done by this player; the call returns with no effect.
     */
    @Override
    public void switchDefForURL(String key, String[] headerArrays) {
        return;
    }

    /**
     * No properties are exposed, so every key gives an empty string.
     */
    @Override
    public String getProperty(String key) {
        return "";
    }

    /**
     * Subtitles are not supported by this player; the path is ignored.
     */
    @Override
    public void setSubtitlePath(String key) {
        return;
    }

    /**
     * No long parameters are exposed, so every key gives 0.
     */
    @Override
    public long getLongParameter(int key) {
        return 0L;
    }

    /**
     * Below API level 23 it returns -1 and leaves the speed unchanged. Otherwise it stores the
     * speed, posts message 8 if a handler exists and returns 0 whatever happens later. A speed set
     * before open is applied when startMediaPlayer runs.
     */
    @Override
    public int setPlaySpeedRatio(float rate) {
        int result = 0;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "os version is too low: " + Build.VERSION.SDK_INT);
            result = -1;
        } else {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "setPlaySpeedRatio play speed:" + rate);
            playSpeed = rate;
            if (eventHandler != null) {
                MessageUtils.sendMessage(eventHandler, 8, 0, 0, Float.valueOf(rate));
            }
        }
        return result;
    }

    /**
     * Runs on the handler thread, or inside startMediaPlayer under playerLock. In STOPPED, IDLE or
     * INITIALIZED it only records the speed for later. Otherwise it reads the current
     * PlaybackParams and writes them back only when the speed differs, logging any exception.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void handlePlaySpeed(float speed) {
        if (playerState != ITVKPlayerBaseNew.PlayerState.STOPPED
                && playerState != ITVKPlayerBaseNew.PlayerState.IDLE
                && playerState != ITVKPlayerBaseNew.PlayerState.INITIALIZED) {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "handlePlaySpeed play speed:" + speed);
            // Checked again here because startMediaPlayer calls this without the API check made in
            // setPlaySpeedRatio.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Logger.error("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                        "os version is too low: " + Build.VERSION.SDK_INT);
            } else {
                try {
                    PlaybackParams playbackParams = mediaPlayer.getPlaybackParams();
                    if (playbackParams.getSpeed() != speed) {
                        playbackParams.setSpeed(speed);
                        mediaPlayer.setPlaybackParams(playbackParams);
                    }
                } catch (Exception e) {
                    Logger.printException("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", e);
                }
            }
        } else {
            Logger.warn("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "handlePlaySpeed, state error:" + playerState);
            playSpeed = speed;
        }
    }

    /**
     * Only whole-file looping is supported; startMs and endMs are ignored. The flag changes only
     * when a player exists and the value differs, and setDataSourceAndPrepare applies it again to
     * later players.
     */
    @Override
    public void setLoopback(boolean enableLoopback, long startMs, long endMs) {
        Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                "setLoopback : " + enableLoopback);

        if (null != mediaPlayer && looping != enableLoopback) {
            looping= enableLoopback;
            mediaPlayer.setLooping(looping);
        }
        return;
    }

    /**
     * Reports the stored flag, which can differ from the real volume when setVolume threw.
     */
    @Override
    public boolean isOutputMute() {
        return outputMuted;
    }

    /**
     * With no player it only stores the flag and returns false, and onPrepared applies it later.
     * Otherwise it sets the volume to 0 or back to audioGain and returns true, or logs an
     * exception and returns false.
     */
    @Override
    public boolean setOutputMute(boolean mute) {
        boolean res = false;

        if (null == mediaPlayer) {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "setOutputMute, player is null");
            outputMuted = mute;
        } else {
            try {
                if (mute) {
                    mediaPlayer.setVolume(0.0f, 0.0f);
                    outputMuted = true;
                    Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "setOutputMute, true");
                } else {
                    mediaPlayer.setVolume(audioGain, audioGain);
                    outputMuted = false;
                    Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "setOutputMute, false, mAudioGain: " + audioGain);
                }
                res = true;
            } catch (Exception e) {
                Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "setOutputMute, Exception: " + e.toString());
            }
        }

        return res;
    }

    /**
     * The gain is stored first so that a later unmute restores it, even when the player rejects
     * setVolume here.
     */
    @Override
    public void setAudioGainRatio(float gain) {
        // 1. 记录gain值
        audioGain = gain;

        // 2. Set Gain 到播放器
        try {
            if (null != mediaPlayer) {
                mediaPlayer.setVolume(audioGain, audioGain);
            }
        } catch (IllegalStateException e) {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "setAudioGainRatio ex : " + e.toString());
        }
    }

    /**
     * Frame output is not offered by this player; the request is ignored.
     */
    @Override
    public void setVideoFrameOutput(PLAYER_AVFRAME_TYPE avFrameType) {
        return;
    }

    /**
     * No stream dump is available, so the result is always empty.
     */
    @Override
    public String getStreamDumpInfo() {
        return "";
    }

    /**
     * The value is used as the duration when vinfo_duration_enable is set, and as a fallback in
     * handleSeek and onCompletion; an already cached baseDuration is not changed here.
     */
    @Override
    public void setCgiDuration(long cgiDuration) {
        this.cgiDuration = cgiDuration;
    }

    /**
     * Hands the capture to SurfaceCapturer with the current position as the timestamp; quality and
     * timeOutMs are not passed on, and the result comes back through captureListener.
     */
    @Override
    public int captureImageInTime(String savePath, int width, int height, int styleType, int bitmapType, int quality, long timeOutMs) {
        return SurfaceCapturer.getInstance(context).captureImage(captureListener, null,
                savePath, width, getCurrentPositionMs(), height, styleType, bitmapType);
    }

    /**
     * Subtitle sources are not supported by this player.
     */
    @Override
    public void addSubtitleSource(String listenerType, String listenerExtra) {
        // to do nothing
    }

    /**
     * Track enabling is not supported by this player; the call has no effect.
     */
    @Override
    public void setTrackEnabled(int index, boolean enabled) {
    }

    /**
     * Subtitle switching is not supported by this player.
     */
    @Override
    public void switchSubtitle(String listenerType, String listenerExtra) {
        // to do nothing
    }

    /**
     * Used when MediaPlayer info events drive buffering. One bufferTimeoutMs after buffering
     * starts, if it is still buffering and not PAUSED, it posts release code 113014 with the
     * smoothed position and the STARTED ordinal. A buffering-end event cancels it, and the null
     * check keeps at most one pending.
     */
    private void startBufferInfoTimer() {
        synchronized (bufferInfoLock) {
            if (null == bufferInfoFuture) {
                bufferInfoFuture = MessageUtils.getScheduledExecutor().schedule(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (playerState != ITVKPlayerBaseNew.PlayerState.PAUSED
                                        && buffering) {
                                    Logger.error("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                                            "startCheckBufferTimerByInfo, buffer last too long");
                                    if (null != eventHandler) {
                                        MessageUtils.sendMessage(eventHandler,
                                                6, (int) position, ITVKPlayerBaseNew.PlayerState.STARTED.ordinal(),
                                                Integer.valueOf(113014));
                                    }
                                }
                            }
                        }, bufferTimeoutMs, TimeUnit.MILLISECONDS);

            }
        }
    }

    /**
     * Called on a buffering-end info event and by the release paths, so a timely end of buffering
     * prevents the timeout report.
     */
    private synchronized void cancelBufferInfoTimer() {
        synchronized (bufferInfoLock) {
            if (null != bufferInfoFuture) {
                bufferInfoFuture.cancel(true);
                bufferInfoFuture = null;
            }
        }
    }

    /**
     * Start and end positions are not supported by this player; the values are ignored.
     */
    @Override
    public void setStartAndEndPosition(long startMs, long endMs) {

    }

    /**
     * Returns if the track is unchanged (both empty or equal), and rejects a track without a
     * source URL. It records the track and creates its proxy task. In IDLE that is all, and the
     * next open uses it. Otherwise it sends buffering-start, tears down the current player and
     * reopens at the current position on the proxy URL, or on originalUrl when the track is empty.
     */
    @Override
    public void switchAudioTrackForURL(String trackUrl, String sourceUrl) {
        if((TextUtils.isEmpty(audioTrackUrl) && TextUtils.isEmpty(trackUrl))
                ||(!TextUtils.isEmpty(audioTrackUrl) && audioTrackUrl.equals(trackUrl))) {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "switchAudioTrackForURL ,current audio track is same : " + audioTrackUrl);
            return;
        }

        if(!TextUtils.isEmpty(trackUrl) && TextUtils.isEmpty(sourceUrl)) {
            Logger.error("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "switchAudioTrackForURL , audioUrl is null! ");
            return;
        }

        //自定义音轨url
        audioTrackUrl = trackUrl;

        addAudioTrack(trackUrl, sourceUrl);

        if (playerState == ITVKPlayerBaseNew.PlayerState.IDLE ) {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "switchAudioTrackForURL ,player state is error : " + playerState);
        } else {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "switchAudioTrackForURL, state: " + playerState + ", switch to track:" + trackUrl);
            String playUrl;
            if(!TextUtils.isEmpty(trackUrl)) {
                // The check above guarantees a source URL, and addAudioTrack then adds an entry
                // for every new track, so the lookup finds one.
                playUrl = proxyTasks.get(trackUrl).proxyUrl;
            } else {
                playUrl = originalUrl;
            }
            if(TextUtils.isEmpty(playUrl)) {
                Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                        "switchAudioTrackForURL , playUrl is null ");
                // A missing proxy URL is reported through release code 113017, with the
                // ProxyManager error code for the task as arg2.
                if (!TextUtils.isEmpty(trackUrl) && proxyService != null) {
                    int errorCode = proxyService.getErrorCode(proxyTasks.get(trackUrl).taskId);
                    if (null != eventHandler) {
                        Message msg = Message.obtain(eventHandler);
                        msg.what = 6;
                        msg.arg1 = (int) getCurrentPositionMs();
                        msg.arg2 = errorCode;
                        msg.obj = 113017;
                        msg.sendToTarget();
                    }
                }
            } else {
                if (mediaPlayer != null) {
                    long currentPos = getCurrentPositionMs();
                    notifyCallback(21, (int)currentPos, 0, null);
                    // Saved before releaseForSwitch moves the state to STOPPED, so onPrepared
                    // knows whether to resume playback.
                    stateBeforeSwitch = playerState;
                    releaseForSwitch();
                    // Makes onPrepared resume when playback was running and send buffering-end to
                    // close the event sent above.
                    startAfterPrepare = true;
                    reopenSystemPlayer(playUrl, currentPos);
                }
            }
        }
    }

    /**
     * Creates a proxy task with two media entries, the source at index 0 with type 0 and the track
     * at index 1 with type 1, and stores the returned task id and play URL in the given entry. A
     * negative task id leaves the URL null. Nothing happens when the URL is empty or the entry is
     * null.
     */
    private void requestProxyUrl(String url, ProxyTaskInfo proxyTaskInfo) {
        if(TextUtils.isEmpty(url) ||(null == proxyTaskInfo)) {
            return;
        }

        if(proxyService == null) {
            // The ProxyManager instance is obtained only when a task is first needed;
            // releaseProxyTasks does nothing while it is still null.
            proxyService = ProxyManager.getInstance();
        }
        String apiUrl;

        TVKProxyTaskParams taskParams = new TVKProxyTaskParams();
        TVKProxyMediaInfo originalMediaInfo = new TVKProxyMediaInfo();
        originalMediaInfo.mUrl = url;
        originalMediaInfo.mMediaType = 0;

        TVKProxyMediaInfo audioTrackMediaInfo = new TVKProxyMediaInfo();
        audioTrackMediaInfo.mUrl = proxyTaskInfo.sourceUrl;
        audioTrackMediaInfo.mMediaType = 1;

        taskParams.mMediaInfos = new TVKProxyMediaInfo[2];
        taskParams.mMediaInfos[0] = originalMediaInfo;
        taskParams.mMediaInfos[1] = audioTrackMediaInfo;
        taskParams.mProxyTaskType = 0;
        int taskId = proxyService.createTask(taskParams);
        if (taskId > -1) {
            apiUrl = proxyService.getPlayUrl(taskId);
        } else {
            apiUrl = null;
        }

        proxyTaskInfo.taskId = taskId;
        proxyTaskInfo.proxyUrl = apiUrl;

        Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                "getProxyUrl , taskId: " + taskId + ", proxy url: " + apiUrl );
    }

    /**
     * Unlike handleStop, this keeps the handler thread and the proxy tasks, so reopenSystemPlayer
     * can reuse both for the new track.
     */
    private void releaseForSwitch() {
        if (playerState == ITVKPlayerBaseNew.PlayerState.STOPPED) {
            Logger.warn("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "Stop:error state: " + playerState);
        }

        playerState = ITVKPlayerBaseNew.PlayerState.STOPPED;

        try {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "stopForSwitchDolbyAudio()");
            stopForSwitchAudio();
        } catch (Exception e) {
            Logger.error("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "stop_Async exception: ");
        }
    }

    /**
     * Same teardown as handleResetAndRelease, except that it always calls stop, keeps the proxy
     * tasks and handler thread and reports nothing to the listener. All timers are cancelled so
     * none fires against the new player.
     */
    private void stopForSwitchAudio() {
        if (null != mediaPlayer) {
            try {
                // On a fixed list of device models, the listeners are removed and a private
                // Handler field, read by reflection, has its queued messages cleared before stop.
                // If the lookup throws, the outer catch logs it and skips stop and release.
                if ("N1W".equalsIgnoreCase(Build.MODEL)
                        || "X909T".equalsIgnoreCase(Build.MODEL)
                        || "X909".equalsIgnoreCase(Build.MODEL)
                        || "N1T".equalsIgnoreCase(Build.MODEL)) {
                    mediaPlayer.setOnPreparedListener(null);
                    mediaPlayer.setOnCompletionListener(null);
                    mediaPlayer.setOnErrorListener(null);
                    mediaPlayer.setOnInfoListener(null);
                    mediaPlayer.setOnBufferingUpdateListener(null);
                    mediaPlayer.setOnSeekCompleteListener(null);
                    mediaPlayer.setOnVideoSizeChangedListener(null);
                    ((Handler) mediaPlayer.getClass().getDeclaredField("mA2dpHandler").get(mediaPlayer))
                            .removeCallbacksAndMessages(null);
                }
                mediaPlayer.stop();
                try {
                    // Blocks the calling thread for 100 ms between stop and release.
                    Thread.sleep(100);
                } catch (Exception e) {
                    Logger.warn("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                            "exception = " + e.toString());
                }
                Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "release before");
                mediaPlayer.release();
                Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "release, after");
            } catch (Exception e) {
                Logger.warn("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                        "exception = " + e.toString());
            }

            // Cleared even when stop or release threw, so the next open always creates a new
            // instance.
            mediaPlayer = null;
        }

        progressTickCount = 0;

        cancelCheckStatusTimer();

        cancelPreparingTimer();

        destroyCheckBufferTimer();

        cancelProgressTimer();

        cancelBufferInfoTimer();
    }

    /**
     * Resets to IDLE so that openPlayerByURL accepts the call, then opens with a new player at the
     * given position, reusing the handler thread kept by releaseForSwitch. A failure is reported
     * as release code 113000 carrying the state from before the switch.
     */
    private void reopenSystemPlayer(String url, long startTime) {
        playerState = ITVKPlayerBaseNew.PlayerState.IDLE;
        //open system player
        mediaPlayer = new HookMediaPlayer();
        try {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "reopen systemplayer, position: " + startTime);
            openPlayerByURL(url, null, startTime, skipEndMs);
        } catch (Exception e) {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "OnError," + e.toString());
            if (null != eventHandler) {
                Message msg = Message.obtain(eventHandler);
                msg.what = 6;
                msg.arg1 = (int)startTime;
                msg.arg2 = stateBeforeSwitch.ordinal();
                msg.obj = 113000;
                msg.sendToTarget();
            }
        }
    }

    /**
     * Stops every live task, marks it with -1 and a null URL, and empties the map. While
     * ProxyManager was never obtained, the map is left as it is.
     */
    private void releaseProxyTasks() {
        if(proxyService != null) {
            if (proxyTasks.size() <= 0) {
                return;
            }
            for(Map.Entry<String, ProxyTaskInfo> entry : proxyTasks.entrySet()) {
                ProxyTaskInfo task = entry.getValue();
                if(task != null && task.taskId > -1) {
                    proxyService.stopTask(task.taskId);
                    task.taskId = -1;
                    task.proxyUrl = null;
                }
            }
            proxyTasks.clear();
        }
    }

    /**
     * Adds at most one entry per track. The proxy URL is requested now only when a source URL is
     * already known; otherwise the entry waits and openPlayerByURL requests it at the next open.
     */
    private void addAudioTrack(String track, String url) {
        if(TextUtils.isEmpty(track) || TextUtils.isEmpty(url)) {
            return;
        }
        if(!proxyTasks.containsKey(track)) {
            ProxyTaskInfo proxyTaskInfo = new ProxyTaskInfo();
            proxyTaskInfo.sourceUrl = url;
            if(!TextUtils.isEmpty(originalUrl)) {
                requestProxyUrl(originalUrl, proxyTaskInfo);
            }
            proxyTasks.put(track, proxyTaskInfo);
        }

        return;
    }

    /* 播放器回调函数 */
    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {

        // Cancels any position-based buffer check, then maps the error to a report code: the extra
        // value is checked first, and the what value is used when the extra is not in the list.
        // Outside the surface-change window it posts a release with that code. Returning true
        // means MediaPlayer does not also call the completion listener.
        @Override
        public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {

            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",
                    "OnError: mState= " + playerState + " what = " + framework_err
                            + " extra = " + impl_err + ", position: " + position);

            destroyCheckBufferTimer();

            // State and position are captured here because the release below changes both.
            int status = playerState.ordinal();
            int mPos = (int) position;

            int finalError;

            switch (impl_err) {
                case -1010:
                    finalError = 113007;
                    break;
                case -1007:
                    finalError = 113006;
                    break;
                case -1005:
                case -1004:
                case -1003:
                case -110:
                    finalError = 113016;
                    break;
                default:
                    switch (framework_err) {
                        case 1:
                            finalError = 113000;
                            break;
                        case 100:
                            finalError = 113011;
                            break;
                        case 200:
                            finalError = 113008;
                            break;
                        default:
                            finalError = 113000;
                            break;
                    }
                    break;
            }

            if(!surfaceChanging) {
                if (null != eventHandler) {
                    Message msg = Message.obtain(eventHandler);
                    msg.what = 6;
                    msg.arg1 = mPos;
                    msg.arg2 = status;
                    msg.obj = finalError;
                    msg.sendToTarget();
                }
            } else {
                // Inside the window the player is released with no report, which also clears the
                // proxy tasks and recycles the handler. It is then reopened at the captured
                // position on the source URL. With no task entry left, openPlayerByURL also drops
                // any custom track.
                handleResetAndRelease(null);
                playerState = ITVKPlayerBaseNew.PlayerState.IDLE;
                //open system player
                mediaPlayer = new HookMediaPlayer();
                try {
                    Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "reopen systemplayer, position: " + mPos);
                    // The reopen uses the source url, and no headers.
                    openPlayerByURL(originalUrl, null, mPos, skipEndMs);
                } catch (Exception e) {
                    Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "OnError," + e.toString());
                    if (null != eventHandler) {
                        Message msg = Message.obtain(eventHandler);
                        msg.what = 6;
                        msg.arg1 = mPos;
                        msg.arg2 = status;
                        msg.obj = 113000;
                        msg.sendToTarget();
                    }

                }
            }
            return true;
        }
    };

    /**
     * Maps rendering start to 23, buffering start to 21 and buffering end to 22; any other info
     * stays 20 and is not forwarded. When position-based checks do not apply, these events set the
     * buffering flag and the buffering timeout for states whose ordinal lies from PREPARING up to,
     * but not including, STOPPED.
     */
    private MediaPlayer.OnInfoListener onInfoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int framework_err, int impl_err) {

            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "onInfo, what: " + framework_err  + ", extra: " + impl_err);

            int nEventId = 20;
            switch (framework_err) {
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    nEventId = 23;
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    nEventId = 21;
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    nEventId = 22;
                    break;
                default:
                    break;
            }

            if(21 == nEventId
                    && !shouldCheckBufferByPosition()
                    && playerState.ordinal() >= PlayerState.PREPARING.ordinal()
                    && playerState.ordinal() < PlayerState.STOPPED.ordinal()) {
                buffering = true;
                startBufferInfoTimer();
            } else if(22 == nEventId
                    && !shouldCheckBufferByPosition()
                    && playerState.ordinal() >= PlayerState.PREPARING.ordinal()
                    && playerState.ordinal() < PlayerState.STOPPED.ordinal()) {
                buffering = false;
                cancelBufferInfoTimer();
            }

            // When position-based checks do not apply, every mapped event is forwarded. When they
            // apply, only rendering start is forwarded, since the progress checks send their own
            // 21 and 22.
            if (20 != nEventId) {
                if (!shouldCheckBufferByPosition()) {
                    if (21 == nEventId && playerState.ordinal() >= PlayerState.PREPARING.ordinal() && playerState.ordinal() < PlayerState.STOPPED.ordinal()) {
                        Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "onInfo, msg id:" + nEventId);
                    }
                    notifyCallback(nEventId, 0, 0, null);
                } else {
                    if (23 == nEventId) {
                        notifyCallback(nEventId, 0, 0, null);
                    }
                }
            }

            // The first rendered frame refreshes the size, and event 3 is reported only for a
            // positive size that differs from the cached one.
            if (nEventId == 23) {
                int mTmpTime1 = mp.getVideoWidth();
                int mTmpTime2 = mp.getVideoHeight();
                if (mTmpTime2 != videoHeight || mTmpTime1 != videoWidth) {
                    if (mTmpTime2 > 0 && mTmpTime1 > 0) {
                        videoHeight = mTmpTime2;
                        videoWidth = mTmpTime1;
                        notifyCallback(3, videoWidth, videoHeight, null);
                    }
                }
            }

            return true;
        }
    };

    /**
     * Ignored unless the state is PREPARING. It cancels the prepare timer, moves to PREPARED,
     * posts message 7 to read the size and duration, seeks to a positive start position and mutes
     * again if needed. It then sends the prepared event (2), or, after a track switch, resumes
     * when playback was running and sends buffering-end.
     */
    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if(PlayerState.PREPARING != playerState){
                Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]","onPrepared() is called in a wrong situation, mState=" + playerState);
                return;
            }
            cancelPreparingTimer();

            playerState = ITVKPlayerBaseNew.PlayerState.PREPARED;

            if (null != eventHandler) {
                Message msg = Message.obtain(eventHandler);
                msg.what = 7;
                msg.sendToTarget();
            }

            // Used only in the log line below; baseDuration is set by the message-7 refresh.
            int targetDur = 0;
            if (null != mediaPlayer) {
                if(TVKMediaPlayerConfig.PlayerConfig.vinfo_duration_enable.getValue().booleanValue()) {
                    targetDur = (int) cgiDuration;
                } else {
                    targetDur = mediaPlayer.getDuration();
                }

            }
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "onPrepared() , mStartPosition=" + startPosition + ", duration: " + targetDur);

            // The seek finishes in onSeekComplete, where seekToStartPending makes it report
            // startPosition with no seek-complete event.
            if(0 < startPosition) {
                Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "onPrepared(), and seekto:" + startPosition);
                try {
                    mp.seekTo(startPosition);
                } catch (Exception e) {
                    Logger.printException("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", e);
                }
                currentPosition = startPosition;
            }

            if(outputMuted) {
                mp.setVolume(0, 0);
                Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "onPrepared, setOutputMute, true");
            }

            if(startAfterPrepare) {
                if(stateBeforeSwitch != ITVKPlayerBaseNew.PlayerState.STARTED
                        && stateBeforeSwitch != ITVKPlayerBaseNew.PlayerState.STARTED_SEEKING) {
                    notifyCallback(2, 0, 0, null);
                } else {
                    try {
                        // The state is PREPARED here, so start() takes its full path: it posts
                        // message 2, starts the progress timer and arms the no-data checks.
                        start();
                        startAfterPrepare = false;
                    } catch (Exception e) {
                        Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "onPrepared ，start has exception:" + e.toString());
                        return;
                    }
                }

                notifyCallback(22, 0, 0, null);
            } else {
                notifyCallback(2, 0, 0, null);
            }

            // Tells the listener again about MediaPlayer buffering that began during preparation,
            // since the prepared event came after it.
            if(buffering && !shouldCheckBufferByPosition()) {
                notifyCallback(21, 0, 0, null);
            }
        }
    };

    /**
     * Handled only in PREPARED, STARTED, PAUSED or a seeking state. If both the position and the
     * remaining time exceed on_completion_threshold, the completion is treated as an error and
     * release code 113015 is posted with the position; otherwise a normal end (code 0) is posted.
     * Example, were the threshold 3000: duration 600000 at 120000 leaves 480000, so it reports an
     * error.
     */
    MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "onCompletion(),mState=" + playerState + ", position: " + currentPosition + "duration:" + getDurationMs());
            // 1. 检查当前状态
            if (PlayerState.PREPARED != playerState
                    && PlayerState.STARTED != playerState
                    && PlayerState.PAUSED != playerState
                    && PlayerState.STARTED_SEEKING != playerState
                    && PlayerState.PAUSED_SEEKING != playerState) {
                Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]","onCompletion() is called in a wrong situation, mState=" + playerState);
                return;
            }

            // A negative duration falls back to the CGI value; if that is also 0 or less, the
            // check below reports a normal end.
            long targetDuration = getDurationMs();
            if(targetDuration < 0) {
                targetDuration = cgiDuration;
            }

            // 2. 检查当前播放位置是否离视频末尾较远
            if (getCurrentPositionMs() > TVKMediaPlayerConfig.PlayerConfig.on_completion_threshold.getValue().intValue() &&
                     targetDuration > 0 &&
                    (targetDuration - getCurrentPositionMs() > TVKMediaPlayerConfig.PlayerConfig.on_completion_threshold.getValue().intValue())) {
                //2.1 当前播放位置较远， 认为架构发生错误，设置error事件
                int mStatus = playerState.ordinal();
                if (null != eventHandler) {
                    Message msg = Message.obtain(eventHandler);
                    msg.what = 6;
                    msg.arg1 = (int) getCurrentPositionMs();
                    msg.arg2 = mStatus;
                    msg.obj = 113015;
                    msg.sendToTarget();
                }
            } else {
                // 2.2 当前播放位置接近视频末尾, 发送complete事件
                if (null != eventHandler) {
                    Message msg = Message.obtain(eventHandler);
                    msg.what = 6;
                    msg.obj = 0;
                    msg.sendToTarget();
                }
            }

        }
    };

    /**
     * Stores the percentage of the stream that MediaPlayer reports as buffered;
     * getPlayerBufferLenMs turns it into milliseconds ahead of the position.
     */
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer arg0, int arg1) {
            bufferPercent = arg1;
        }
    };

    /**
     * Runs under playerLock and returns if the player was already released. The seek from open
     * reports startPosition; other seeks read getCurrentPositionMs, which still gives the seek
     * target because the state has not left seeking. PAUSED_SEEKING becomes PAUSED and
     * STARTED_SEEKING becomes STARTED, ending position-based buffering. Event 1 is sent except for
     * the start seek or while still PREPARED.
     */
    private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            synchronized(playerLock){
                if(mediaPlayer == null) {
                    return;
                }
                boolean start = seekToStartPending;
                if(seekToStartPending){
                    seekToStartPending = false;
                    currentPosition = startPosition;
                }else
                    currentPosition = (int)getCurrentPositionMs();


                if(playerState != ITVKPlayerBaseNew.PlayerState.PAUSED_SEEKING
                        &&playerState != ITVKPlayerBaseNew.PlayerState.STARTED_SEEKING
                        &&playerState != ITVKPlayerBaseNew.PlayerState.PREPARED){
                    Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "onSeekComplete() is called in a wrong situation, mState=" + playerState+ ", position:" + currentPosition);
                    return;
                }
                Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "onSeekComplete(), and position:" + currentPosition);
                //记录Seek结束的位置
                lastBufferPosition = getCurrentPositionMs();

                if (ITVKPlayerBaseNew.PlayerState.PAUSED_SEEKING
                        == playerState) {
                    if (shouldCheckBufferByPosition()) {
                        buffering = false;
                        destroyCheckBufferTimer();

                        notifyCallback(22,
                                0, 0, null);
                    }

                    pausedPosition = currentPosition;

                    // The posted pause runs after the state below becomes PAUSED; handlePause then
                    // acts only if a start has moved the state back to STARTED or STARTED_SEEKING
                    // by that time.
                    if (TVKMediaPlayerConfig.PlayerConfig.seek_complete_pause.getValue().booleanValue() && null != eventHandler) {
                        Message msg = Message.obtain(eventHandler);
                        msg.what = 3;
                        msg.sendToTarget();
                    }

                    playerState = ITVKPlayerBaseNew.PlayerState.PAUSED;

                } else if (ITVKPlayerBaseNew.PlayerState.STARTED_SEEKING == playerState) {

                    if (shouldCheckBufferByPosition()) {
                        buffering = false;
                        destroyCheckBufferTimer();
                        notifyCallback(22,
                                0, 0, null);
                    }
                    // The first periodic check after a seek may still see the old position, so one
                    // stall detection is skipped.
                    skipBufferCheck = true;
                    playerState = ITVKPlayerBaseNew.PlayerState.STARTED;
                }

                if(!start && PlayerState.PREPARED != playerState){
                    notifyCallback(1,0,0,null);
                }
            }
        }

    };

    /**
     * Reports event 3 only when the size differs from the cache, then stores the new size even
     * when it is 0, unlike the rendering-start and profile paths, which keep only positive sizes.
     */
    private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            try {
                if (width != videoWidth || height != videoHeight) {
                    notifyCallback(3,width,height,null);
                }
            } catch (Exception e) {
                Logger.warn("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]",e.toString());
            }

            videoWidth = width;
            videoHeight = height;
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]","onVideoSizeChanged(), width:"+width+" height:"+height + ", system player state:" + playerState);
        }
    };

    /**
     * Central teardown. A null message means a stop with no report; otherwise msg.obj is the code
     * to report. It marks STOPPED first, releases the player, proxy tasks and all timers, notifies
     * the listener and finally recycles the handler thread and drops pending messages. After this,
     * pause, seekTo and stop post nothing until the next open.
     */
    private void handleResetAndRelease(Message msg) {
        // Set first so that timers and listeners running at the same time see STOPPED and return
        // early.
        playerState = ITVKPlayerBaseNew.PlayerState.STOPPED;
		Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "handleResetAndRelease()");

        int what = 0;
        if (msg != null && msg.obj != null) {
            what = (int) msg.obj;
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "msg.obj = " + what);
        }

        if (null != mediaPlayer) {

            try {
                if ("N1W".equalsIgnoreCase(Build.MODEL)
                        || "X909T".equalsIgnoreCase(Build.MODEL)
                        || "X909".equalsIgnoreCase(Build.MODEL)
                        || "N1T".equalsIgnoreCase(Build.MODEL)) {
                    mediaPlayer.setOnPreparedListener(null);
                    mediaPlayer.setOnCompletionListener(null);
                    mediaPlayer.setOnErrorListener(null);
                    mediaPlayer.setOnInfoListener(null);
                    mediaPlayer.setOnBufferingUpdateListener(null);
                    mediaPlayer.setOnSeekCompleteListener(null);
                    mediaPlayer.setOnVideoSizeChangedListener(null);
                    ((Handler) mediaPlayer.getClass().getDeclaredField("mA2dpHandler").get(mediaPlayer))
                            .removeCallbacksAndMessages(null);
                }

                // stop() is called only for a plain stop, a normal end (code 0) or the buffer,
                // prepare and no-data timeout codes; any other code goes straight to release.
                if (msg == null || msg.obj == null || 0 == what || 113009 == what
                        || 113001 == what
                        || 113002 == what) {
                    mediaPlayer.stop();
                }
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    Logger.warn("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "exception = " + e.toString());
                }

                Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "release before");
                mediaPlayer.release();
                Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "release, after");
            } catch (Exception e) {
                Logger.warn("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "exception = " + e.toString());
            }

            mediaPlayer = null;
        }

        releaseProxyTasks();

        progressTickCount = 0;

        cancelCheckStatusTimer();

        cancelPreparingTimer();

        destroyCheckBufferTimer();

        cancelProgressTimer();

        cancelBufferInfoTimer();
        Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "callback is" + (playerCallback == null));
        if(null != msg && msg.obj != null) {
            // The listener receives the code as both what and arg2, the position from arg1 as
            // arg1, and the state ordinal or proxy error from arg2 boxed as obj.
            notifyCallback((Integer) msg.obj, msg.arg1, (Integer) msg.obj, msg.arg2);
        }

        // 清除 Handler
        if (null != handlerThread) {
            // Clearing handlerThread makes the next openPlayerByURL obtain a new thread.
            ThreadManager.getInstance().recycle(handlerThread, eventHandler);
            handlerThread = null;
        }
        if (null != eventHandler) {
            eventHandler.removeCallbacksAndMessages(null);
            eventHandler = null;
        }

        // Reset so that a reopened player reports its errors instead of reopening again.
        surfaceChanging = false;
        return;
    }

    /**
     * Run by message 7 after prepare: it overwrites baseDuration from the configured source and
     * reports event 3 when a positive size differs from the cache. Any Throwable is logged and
     * swallowed.
     */
    private void refreshVideoProfile() {

        try {
            if (null != mediaPlayer) {
                // 获取视频宽高
                int mTmpTime1 = mediaPlayer.getVideoWidth();
                int mTmpTime2 = mediaPlayer.getVideoHeight();
                // 获取视频时长
                if(TVKMediaPlayerConfig.PlayerConfig.vinfo_duration_enable.getValue().booleanValue()) {
                    baseDuration = (int)cgiDuration;
                } else {
                    baseDuration = mediaPlayer.getDuration();
                }

                if (mTmpTime2 != videoHeight || mTmpTime1 != videoWidth) {
                    // 刷新视频长宽

                    if (mTmpTime2 > 0 && mTmpTime1 > 0) {
                        videoHeight = mTmpTime2;
                        videoWidth = mTmpTime1;
                        notifyCallback(3, videoWidth, videoHeight, null);
                    }
                }

            }

        } catch (Throwable e) {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "handleGetProfile() : " + e.toString());
        }

    }

    /**
     * Called by onProgressTick; it is the only place that reads MediaPlayer.getCurrentPosition. In
     * PREPARED it returns startPosition. A reading outside 0 to the duration is discarded and the
     * stored value kept, so while the duration is 0 or less, every positive reading is discarded.
     */
    private long getSystemPosition(){
        long targetPosi = currentPosition;

        if (null == mediaPlayer
                || ITVKPlayerBaseNew.PlayerState.IDLE == playerState
                || ITVKPlayerBaseNew.PlayerState.INITIALIZED == playerState
                || ITVKPlayerBaseNew.PlayerState.PREPARING == playerState
                || ITVKPlayerBaseNew.PlayerState.STOPPED == playerState) {
            // 此状态下使用上次记录的位置
        } else {
            if(playerState == PlayerState.PREPARED){
                targetPosi = startPosition;
            }else{
                try {
                    int tmpCurPosi = mediaPlayer.getCurrentPosition();
                    if (tmpCurPosi >= 0 && tmpCurPosi <= getDurationMs()) {
                        targetPosi = currentPosition = tmpCurPosi;
                    }
                } catch (Exception e) {
                    Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "TVKSystemMediaPlayer.getSystemCurrentPosition =" + e.toString());
                }
            }
        }
        return targetPosi;
    }

    /**
     * Off when disabled by key 3. Otherwise it applies when the duration is known, or when the
     * state is not a playing, paused or seeking state, and then follows the
     * check_buffer_by_position setting except on one fixed platform id. During playback with no
     * known duration it returns false, and MediaPlayer info events drive buffering instead.
     */
    private boolean shouldCheckBufferByPosition() {
        if (bufferCheckDisabled) {
            return false;
        }

        if(baseDuration > 0
                || (playerState != PlayerState.STARTED
                && playerState != PlayerState.PAUSED
                && playerState != PlayerState.PAUSED_SEEKING
                && playerState != PlayerState.STARTED_SEEKING)) {

            if (BaseInfo.getPlatform().equalsIgnoreCase("210603"))
                    return false;

            return TVKMediaPlayerConfig.PlayerConfig.check_buffer_by_position.getValue().booleanValue();
        }

        return false;
    }

    /**
     * Logs each result and forwards it to captureCallback when one is set; results are dropped
     * otherwise.
     */
    CaptureCallback captureListener = new CaptureCallback() {
        @Override
        public void onCaptureSucceed(int token, long pts, int width, int height, Bitmap bm, long cost) {
            Logger.info("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "onCaptureSucceed , id: " + token + ", width: " + width
                    + " height: " + height + ", times: " + cost);
            if(captureCallback != null) {
                captureCallback.onCaptureSucceed(token, pts, width, height, bm, cost);
            }
        }

        @Override
        public void onCaptureFailed(int token, int errorCode) {
            Logger.error("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", "onCaptureFailed , id: " + token + ", errCode: " + errorCode);
            if(captureCallback != null) {
                captureCallback.onCaptureFailed(token, errorCode);
            }
        }
    };

    /**
     * Copies the listener into a local so that a concurrent setEventListener(null) cannot cause a
     * null call. Listener exceptions are logged and swallowed so timers and the handler thread
     * keep running.
     */
    private void notifyCallback(int what, int arg1, int arg2, Object obj) {
        try {
            ITVKPlayerBaseNew.PlayerEventListener callback = playerCallback;
            if (null != callback) {
                callback.onEvent(what, arg1, arg2, obj);
            }

        } catch (Throwable ex) {
            Logger.printException("MediaPlayerMgr[TVKSystemMediaPlayerNew.java]", ex);
        }
    }

    // 不声明受检异常地重新抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure removes the cast at run time, so any Throwable is rethrown as it is
        // without a throws clause; the declared return type lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }

}
