/*
 * Adapts Android's MediaPlayer to the ITVKPlayerBase interface. Public calls such as open, start,
 * pause, seek and stop record their parameters and post message ids to an EventHandler that is
 * created on each open, and that handler's thread runs most of the player steps. A shared state
 * field is moved between PlayerState values by those steps and by the MediaPlayer listeners, and
 * it gates what each step and listener may do; results reach the registered callback as integer
 * event ids through notifyCallback. One-shot timers on a shared executor watch for a slow prepare,
 * a start with no progress and long buffering, while a 400 ms timer samples the position and, when
 * configured, detects buffering from it. Errors and ends go through message 6, which releases the
 * player and the handler thread and reports the code; selecting an audio track replays the media
 * from a proxy URL that pairs the video with that track's audio.
 */
package com.tencent.qqlive.multimedia.tvkplayer.player.system;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.BaseInfo;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.CpuUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ThreadManager;
import com.tencent.qqlive.multimedia.tvkmonet.process.MonetProcess;
import com.tencent.qqlive.multimedia.tvkplayer.imagecapture.ImageCapturer;
import com.tencent.qqlive.multimedia.tvkplayer.imagecapture.SurfaceCapturer;
import com.tencent.qqlive.multimedia.tvkplayer.imagecapture.callback.CaptureCallback;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.player.RenderSurface;
import com.tencent.qqlive.multimedia.tvkplayer.proxy.ProxyManager;
import com.tencent.qqlive.multimedia.tvkplayer.proxy.proxynative.TVKProxyMediaInfo;
import com.tencent.qqlive.multimedia.tvkplayer.proxy.proxynative.TVKProxyTaskParams;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

/**
 * Fields are touched from several threads: callers of the public methods, the EventHandler thread,
 * the thread whose Looper receives MediaPlayer's listener callbacks, and the shared scheduled
 * executor that runs the timers. Only the timer futures, the stop handshake and the transitions
 * made inside stateLock are guarded by locks; the other fields are plain reads and writes.
 */
public class SystemMediaPlayer implements ITVKPlayerBase {
    private static final String TAG = "MediaPlayerMgr[TVKSystemMediaPlayer.java]";
    /**
     * The view whose render object (SurfaceHolder, SurfaceTexture or Surface) is handed to
     * MediaPlayer. It may be null, in which case playback opens without a video output.
     */
    private RenderSurface renderView;
    /**
     * Created on every open on the handler thread's Looper and set to null by
     * handleResetAndRelease, so each post guarded by a null check is dropped while no session is
     * open.
     */
    private EventHandler eventHandler = null;
    /**
     * Obtained from ThreadManager on the first open after a release and returned to it in
     * handleResetAndRelease; reopens done for an audio track switch reuse it.
     */
    private HandlerThread handlerThread = null;
    private ITVKPlayerBase.IPlayerBaseCallBack playerCallback;
    private ITVKPlayerBase.IVideoCaptureCallBack captureCallback;
    private Context context = null;
    /**
     * Duration in ms. It is 0 until known, then copied from cgiDurationMs or
     * MediaPlayer.getDuration depending on vinfo_duration_enable, and several methods re-read it
     * lazily while it stays <= 0.
     */
    private int duration;
    private Map<String, String> httpHeaders;
    /**
     * Open position in ms. It is reported as the position while PREPARED and seeked to in
     * onPrepared, and a mode-2 seekTo issued before preparation ends replaces it.
     */
    private int startPosition;
    /**
     * Distance in ms from the end at which checkBufferingEvent ends playback; 0 turns the check
     * off.
     */
    private long skipEndMs;
    /**
     * Requested mute flag, kept even when no player exists so that onPrepared can apply a pending
     * mute.
     */
    private boolean outputMuted;
    private boolean looping;
    /**
     * Volume applied to both channels when unmuting; 1.0 by default.
     */
    private float audioGain;
    /**
     * Set through setExtraParameters key 3. When true, position-based buffer checks are off and
     * onCompletion posts code 113018 ahead of its normal end handling.
     */
    private boolean sendCompletionEvent;
    /**
     * Duration supplied from outside through setCgiDurationMs; -1 means none was given.
     */
    private long cgiDurationMs;
    /**
     * Requested speed, kept so that startMediaPlayer can reapply it every time playback starts or
     * resumes.
     */
    private float playSpeed;
    /**
     * Last value returned by getCurrentPositionMs, used as the fallback when a sample is out of
     * range or hidden during an auto-seek.
     */
    private int lastPosition;
    /**
     * Most recent position sample in ms, overwritten by getSystemPosition, onSeekComplete and
     * getCurrentPositionMs itself.
     */
    private int currentPosition;
    /**
     * Smoothed playback position in ms. Seeks set it directly, and checkBufferingEvent advances it
     * only by plausible steps; the error listener and the info-based buffering timeout report this
     * value.
     */
    private long position;
    /**
     * Sample taken on the previous 400 ms tick, compared with the new one in checkBufferingEvent.
     */
    private long lastSampledPosition;
    /**
     * Target of the latest seek, reported as the position while a seek is in progress except
     * during an auto-seek.
     */
    private long seekTarget;
    /**
     * Position captured by a plain pause or when a paused seek completes; getCurrentPositionMs
     * returns it while PAUSED if it is above 0.
     */
    private long pausedPosition;
    /**
     * Last size published through event 3; a new event goes out only when the size changes.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Size supplied through setCgiVideoHW, used instead of the decoder's size when
     * use_cgi_video_wh is set or the decoder reports 0.
     */
    private int cgiWidth;
    private int cgiHeight;
    /**
     * Last percentage received by onBufferingUpdate.
     */
    private int bufferPercent;
    /**
     * Position when the current buffering episode started; startCheckBufferTimer compares it with
     * the position after bufferTimeoutMs to tell progress from a stall.
     */
    private long bufferCheckPosition;
    /**
     * True while a buffering episode is open, whether it was detected from info events or from a
     * stalled position.
     */
    private boolean buffering;
    /**
     * True for 1000 ms after updateRenderSurface. An error reported in that window rebuilds and
     * reopens the player at the error position instead of failing the session.
     */
    private boolean surfaceUpdating;
    /**
     * Counts 400 ms position ticks; the end and buffering checks run on every fourth tick, so
     * about every 1600 ms.
     */
    private int statusCheckCount;
    /**
     * True after opening at a positive position until the first onSeekComplete, which then reports
     * startPosition and sends no seek event.
     */
    private boolean startSeekPending;
    /**
     * Each lock guards one timer future, so that a schedule and a cancel running on different
     * threads cannot leave two pending tasks of one kind.
     */
    private Object prepareLock;
    private Object statusLock;
    private Object startCheckLock;
    private final Object bufferLock;
    private Object positionLock;
    /**
     * Set once the position first differs from startPosition after start(); until then the no-data
     * check and the auto-seek treat playback as not begun.
     */
    private boolean hasPlayedData;
    /**
     * Actions deferred until the render surface exists. onSurfaceCreated serves one of them per
     * surface creation, with open first, then start, then a view update.
     */
    private boolean startWhenSurfaceReady;
    private boolean updateViewWhenSurfaceReady;
    private boolean openWhenSurfaceReady;
    /**
     * True from an auto-seek issued by start() until playback is first seen, while
     * getCurrentPositionMs hides the seek target.
     */
    private boolean autoSeeking;
    /**
     * Prepare timeout taken from configuration, replaceable through setExtraParameters key 46.
     */
    private long preparingTimeoutMs;
    /**
     * Buffer-stall and start-without-data timeouts; setExtraParameters key 44 sets both to one
     * value.
     */
    private long bufferTimeoutMs;
    private long statusTimeoutMs;
    /**
     * Guards the state transitions made by stop, handlePause and onSeekComplete.
     */
    private final Object stateLock;
    /**
     * Set by an audio track switch so that onPrepared restores the state saved in
     * stateBeforeSwitch.
     */
    private boolean restartAfterSwitch;
    private ITVKPlayerBase.PlayerState stateBeforeSwitch;
    private MediaPlayer mediaPlayer;
    /**
     * Created on the first proxy request and kept for later tasks.
     */
    private ProxyManager proxyManager;
    /**
     * URL given to setDataSource: a proxy URL when an audio track is selected, otherwise the
     * source URL.
     */
    private String url;
    /**
     * Source URL without any audio track; the error listener's reopen and a switch back to no
     * track play it.
     */
    private String originalUrl;
    /**
     * Selected audio track id, or null for the stream's own audio.
     */
    private String currentAudioTrack;
    /**
     * Proxy task per track id; emptied when proxy tasks are released on stop or reset.
     */
    private Map<String, ProxyTrackInfo> audioTrackInfos;
    private RenderSurface.RenderSurfaceCallback surfaceCallback;
    /**
     * Monitor for the async stop handshake: stop() waits on it and handleStop notifies it.
     */
    private final Object stopLock;
    private MediaPlayer.OnPreparedListener preparedListener;
    MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnInfoListener infoListener;
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener;
    /**
     * Pending tasks on the shared scheduled executor. Each field is null when nothing is
     * scheduled, which is how the schedule methods tell whether a task is already pending.
     */
    private Future<?> statusFuture;
    private Future<?> prepareFuture;
    private Future<?> bufferFuture;
    private Future<?> positionFuture;
    /**
     * Position seen at the previous buffering check; an unchanged value across checks while
     * STARTED signals a stall.
     */
    private long lastCheckPosition;
    /**
     * Set when a playing seek completes so that the next stall check is skipped once.
     */
    private boolean skipNextCheck;
    private Future<?> startBufferFuture;
    CaptureCallback captureListener;
    /**
     * Lifecycle state written from several threads; the listener callbacks check it to ignore
     * events arriving after a stop or reset.
     */
    private ITVKPlayerBase.PlayerState state;

    /**
     * Only sets defaults and builds the listeners. No handler exists until openPlayerByURL, so
     * calls that post messages before it are either dropped or only stored.
     */
    public SystemMediaPlayer(Context context, RenderSurface renderSurface) {
        this.state = ITVKPlayerBase.PlayerState.IDLE;
        this.duration = 0;
        this.startPosition = 0;
        this.skipEndMs = 0;
        this.outputMuted = false;
        this.looping = false;
        this.audioGain = 1.0f;
        this.sendCompletionEvent = false;
        this.cgiDurationMs = -1;
        this.playSpeed = 1.0f;
        this.lastPosition = 0;
        this.currentPosition = 0;
        this.position = 0;
        this.lastSampledPosition = 0;
        this.seekTarget = 0;
        this.pausedPosition = 0;
        this.videoWidth = 0;
        this.videoHeight = 0;
        this.cgiWidth = 0;
        this.cgiHeight = 0;
        this.bufferPercent = 0;
        this.bufferCheckPosition = 0;
        this.buffering = false;
        this.surfaceUpdating = false;
        this.statusCheckCount = 0;
        this.startSeekPending = false;
        this.prepareLock = new Object();
        this.statusLock = new Object();
        this.startCheckLock = new Object();
        this.bufferLock = new Object();
        this.positionLock = new Object();
        this.hasPlayedData = false;
        this.startWhenSurfaceReady = false;
        this.updateViewWhenSurfaceReady = false;
        this.openWhenSurfaceReady = false;
        this.autoSeeking = false;
        this.preparingTimeoutMs = TVKMediaPlayerConfig.PlayerConfig.time_interval_checkpreparing.getValue().intValue();
        // Defaults of 12000 and 10000 ms; setExtraParameters key 44 overrides both.
        this.bufferTimeoutMs = 12000;
        this.statusTimeoutMs = 10000;
        this.stateLock = new Object();
        this.restartAfterSwitch = false;
        this.stateBeforeSwitch = ITVKPlayerBase.PlayerState.IDLE;
        this.proxyManager = null;
        this.url = null;
        this.originalUrl = null;
        this.currentAudioTrack = null;
        this.audioTrackInfos = new HashMap<>();
        // Registered only while something waits for a surface, and only creation acts. One pending
        // action runs 50 ms later on the event handler, with open taking priority over start and
        // start over a view update; flags not served stay set for a later creation. With no
        // handler, the served flag is still cleared and nothing runs.
        this.surfaceCallback = new RenderSurface.RenderSurfaceCallback() {
            @Override
            public void onSurfaceCreated(Object obj) {
                Logger.i(SystemMediaPlayer.TAG, "onSurfaceCreated, mIsNeedStartWhenSurfaceCreated: " + SystemMediaPlayer.this.startWhenSurfaceReady + ", needupdateview: " + SystemMediaPlayer.this.updateViewWhenSurfaceReady);
                if (SystemMediaPlayer.this.openWhenSurfaceReady) {
                    SystemMediaPlayer.this.openWhenSurfaceReady = false;
                    if (SystemMediaPlayer.this.eventHandler != null) {
                        SystemMediaPlayer.this.eventHandler.sendEmptyMessageDelayed(8, 50);
                        return;
                    }
                    return;
                }
                if (SystemMediaPlayer.this.startWhenSurfaceReady) {
                    SystemMediaPlayer.this.startWhenSurfaceReady = false;
                    if (SystemMediaPlayer.this.eventHandler != null) {
                        SystemMediaPlayer.this.eventHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // start() runs on the handler thread here, and its exceptions are
                                // logged so the handler keeps running.
                                try {
                                    SystemMediaPlayer.this.start();
                                } catch (Exception e) {
                                    Logger.printException(SystemMediaPlayer.TAG, e);
                                }
                            }
                        }, 50);
                        return;
                    }
                    return;
                }
                if (SystemMediaPlayer.this.updateViewWhenSurfaceReady) {
                    SystemMediaPlayer.this.updateViewWhenSurfaceReady = false;
                    if (SystemMediaPlayer.this.eventHandler != null) {
                        SystemMediaPlayer.this.eventHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SystemMediaPlayer.this.updateRenderSurface(SystemMediaPlayer.this.renderView);
                            }
                        }, 50);
                    }
                }
            }

            @Override
            public void onSurfaceChanged(Object obj) {
            }

            @Override
            public void onSurfaceDestroyed(Object obj) {
            }
        };
        this.stopLock = new Object();
        // Ignores callbacks unless PREPARING, so a late prepare after a timeout, stop or reset
        // does nothing. The order is: cancel the prepare timeout, mark PREPARED, publish size and
        // duration, size the surface, seek to the open position, apply a pending mute, then either
        // resume after an audio switch or report event 2.
        this.preparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (PlayerState.PREPARING != SystemMediaPlayer.this.state) {
                    Logger.i(SystemMediaPlayer.TAG, "onPrepared() is called in a wrong situation, mState=" + String.valueOf(SystemMediaPlayer.this.state));
                    return;
                }
                SystemMediaPlayer.this.cancelPrepareTimeout();
                SystemMediaPlayer.this.state = PlayerState.PREPARED;
                if (SystemMediaPlayer.this.mediaPlayer != null) {
                    // Example: the decoder reports 1280x720 with use_cgi_video_wh off, so both
                    // values pass through, and if the cached size was 0x0 event 3 goes out with
                    // 1280 and 720. If the decoder reports 0x0 the cgi size is used, and if that
                    // is also zero no event is sent.
                    int width = SystemMediaPlayer.this.widthToCgiWidth(SystemMediaPlayer.this.mediaPlayer.getVideoWidth());
                    int height = SystemMediaPlayer.this.heightToCgiHeight(SystemMediaPlayer.this.mediaPlayer.getVideoHeight());
                    if (width == 0 || height == 0) {
                        width = SystemMediaPlayer.this.cgiWidth;
                        height = SystemMediaPlayer.this.cgiHeight;
                    }
                    if ((height != SystemMediaPlayer.this.videoHeight || width != SystemMediaPlayer.this.videoWidth) && height > 0 && width > 0) {
                        SystemMediaPlayer.this.videoHeight = height;
                        SystemMediaPlayer.this.videoWidth = width;
                        SystemMediaPlayer.this.notifyCallback(3, width, height, null);
                    }
                }
                if (SystemMediaPlayer.this.mediaPlayer != null) {
                    // The source follows vinfo_duration_enable, so the duration is -1 when that
                    // flag is on and no cgi duration was set.
                    if (TVKMediaPlayerConfig.PlayerConfig.vinfo_duration_enable.getValue().booleanValue()) {
                        SystemMediaPlayer.this.duration = (int) SystemMediaPlayer.this.cgiDurationMs;
                    } else {
                        SystemMediaPlayer.this.duration = SystemMediaPlayer.this.mediaPlayer.getDuration();
                    }
                }
                Logger.i(SystemMediaPlayer.TAG, "onPrepared() , mStartPosition=" + SystemMediaPlayer.this.startPosition + ", duration: " + SystemMediaPlayer.this.duration);
                // The surface is sized here only in set-surface-on-open mode; in the other mode
                // the size listener leaves it for later.
                if (SystemMediaPlayer.this.renderView != null && TVKMediaPlayerConfig.PlayerConfig.system_player_set_surface_on_open.getValue().booleanValue()) {
                    SystemMediaPlayer.this.setFixedSurfaceSize(SystemMediaPlayer.this.videoWidth, SystemMediaPlayer.this.videoHeight);
                }
                // currentPosition is set to the target at once, so position reads made before
                // onSeekComplete already show it.
                if (SystemMediaPlayer.this.startPosition > 0) {
                    Logger.i(SystemMediaPlayer.TAG, "onPrepared(), and seekto:" + SystemMediaPlayer.this.startPosition);
                    try {
                        mediaPlayer.seekTo(SystemMediaPlayer.this.startPosition);
                    } catch (Exception e) {
                        Logger.printException(SystemMediaPlayer.TAG, e);
                    }
                    SystemMediaPlayer.this.currentPosition = SystemMediaPlayer.this.startPosition;
                }
                // A mute requested before the player existed is applied now; an unmute needs no
                // action here.
                if (SystemMediaPlayer.this.outputMuted) {
                    mediaPlayer.setVolume(0.0f, 0.0f);
                    Logger.i(SystemMediaPlayer.TAG, "onPrepared, setOutputMute, true");
                }
                // After an audio track switch, playback resumes only if the saved state was
                // playing; otherwise event 2 is reported as on a first open. Both paths then send
                // event 22 to close the event 21 that the switch sent. If start() throws, the
                // method returns with restartAfterSwitch still set and sends no event 22.
                if (SystemMediaPlayer.this.restartAfterSwitch) {
                    if (SystemMediaPlayer.this.stateBeforeSwitch != PlayerState.STARTED && SystemMediaPlayer.this.stateBeforeSwitch != PlayerState.STARTED_SEEKING) {
                        SystemMediaPlayer.this.notifyCallback(2, 0, 0, null);
                    } else {
                        try {
                            SystemMediaPlayer.this.start();
                            SystemMediaPlayer.this.restartAfterSwitch = false;
                        } catch (Exception e2) {
                            Logger.i(SystemMediaPlayer.TAG, "onPrepared ，start has exception:" + e2.toString());
                            return;
                        }
                    }
                    SystemMediaPlayer.this.notifyCallback(22, 0, 0, null);
                } else {
                    SystemMediaPlayer.this.notifyCallback(2, 0, 0, null);
                }
                // Repeats event 21 after the prepared report when the info listener opened a
                // buffering episode during preparation.
                if (SystemMediaPlayer.this.buffering && !SystemMediaPlayer.this.isCheckBufferByPosition()) {
                    SystemMediaPlayer.this.notifyCallback(21, 0, 0, null);
                }
            }
        };
        // Acts only in PREPARED, STARTED, PAUSED or a seeking state. A completion near the start
        // or the end, or with an unknown duration, is a normal end, posted as message 6 with code
        // 0; anything else is an early end, code 113015 with the position and state ordinal.
        // Example with a threshold of 2000: duration 600000 and position 599000 leave 1000, a
        // normal end; position 300000 is far from both ends, so it is an early end.
        this.completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Logger.i(SystemMediaPlayer.TAG, "onCompletion(),mState=" + String.valueOf(SystemMediaPlayer.this.state) + ", position: " + SystemMediaPlayer.this.currentPosition + "duration:" + SystemMediaPlayer.this.getDurationMs());
                if (PlayerState.PREPARED == SystemMediaPlayer.this.state || PlayerState.STARTED == SystemMediaPlayer.this.state || PlayerState.PAUSED == SystemMediaPlayer.this.state || PlayerState.STARTED_SEEKING == SystemMediaPlayer.this.state || PlayerState.PAUSED_SEEKING == SystemMediaPlayer.this.state) {
                    // With completion events enabled, code 113018 is posted first, on the same
                    // handler as the end message.
                    if (SystemMediaPlayer.this.sendCompletionEvent) {
                        Message obtain = Message.obtain(SystemMediaPlayer.this.eventHandler);
                        obtain.what = 6;
                        obtain.arg1 = 0;
                        obtain.arg2 = 0;
                        obtain.obj = Integer.valueOf(113018);
                        obtain.sendToTarget();
                    }
                    // A negative player duration falls back to the cgi duration before the
                    // threshold test.
                    long durationMs = SystemMediaPlayer.this.getDurationMs();
                    if (durationMs < 0) {
                        durationMs = SystemMediaPlayer.this.cgiDurationMs;
                    }
                    if (SystemMediaPlayer.this.getCurrentPositionMs() <= ((long) TVKMediaPlayerConfig.PlayerConfig.on_completion_threshold.getValue().intValue()) || durationMs <= 0 || durationMs - SystemMediaPlayer.this.getCurrentPositionMs() <= ((long) TVKMediaPlayerConfig.PlayerConfig.on_completion_threshold.getValue().intValue())) {
                        if (SystemMediaPlayer.this.eventHandler != null) {
                            Message obtain2 = Message.obtain(SystemMediaPlayer.this.eventHandler);
                            obtain2.what = 6;
                            obtain2.obj = 0;
                            obtain2.sendToTarget();
                        }
                    } else {
                        int ordinal = SystemMediaPlayer.this.state.ordinal();
                        if (SystemMediaPlayer.this.eventHandler != null) {
                            Message obtain3 = Message.obtain(SystemMediaPlayer.this.eventHandler);
                            obtain3.what = 6;
                            obtain3.arg1 = (int) SystemMediaPlayer.this.getCurrentPositionMs();
                            obtain3.arg2 = ordinal;
                            obtain3.obj = Integer.valueOf(113015);
                            obtain3.sendToTarget();
                        }
                    }
                } else {
                    Logger.i(SystemMediaPlayer.TAG, "onCompletion() is called in a wrong situation, mState=" + String.valueOf(SystemMediaPlayer.this.state));
                }
            }
        };
        // Errors do not reach OnCompletionListener because this returns true. The buffer timer
        // stops first. Outside a surface swap the code goes to message 6 with the smoothed
        // position and state ordinal. Within the 1000 ms swap window the player is rebuilt and
        // reopened from originalUrl at that position, and only a failing reopen is reported, as
        // 113000.
        this.errorListener = new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Logger.i(SystemMediaPlayer.TAG, "OnError: mState= " + String.valueOf(SystemMediaPlayer.this.state) + " what = " + what + " extra = " + extra + ", position: " + SystemMediaPlayer.this.position);
                SystemMediaPlayer.this.destroyCheckBufferTimer();
                int ordinal = SystemMediaPlayer.this.state.ordinal();
                int errorPosition = (int) SystemMediaPlayer.this.position;
                int errorCode = 113000;
                // The extra code decides first: -1010 gives 113007, -1007 gives 113006, and -1005,
                // -1004, -1003 or -110 give 113016. Only other extras look at what: 100 gives
                // 113011, 200 gives 113008, and anything else, 1 included, keeps 113000. Example:
                // what 100 with extra -1004 yields 113016.
                switch (extra) {
                    case -1010:
                        errorCode = 113007;
                        break;
                    case -1007:
                        errorCode = 113006;
                        break;
                    case -1005:
                    case -1004:
                    case -1003:
                    case -110:
                        errorCode = 113016;
                        break;
                    default:
                        switch (what) {
                            case 1:
                                break;
                            case 100:
                                errorCode = 113011;
                                break;
                            case 200:
                                errorCode = 113008;
                                break;
                        }
                }
                if (!SystemMediaPlayer.this.surfaceUpdating) {
                    if (SystemMediaPlayer.this.eventHandler != null) {
                        Message obtain = Message.obtain(SystemMediaPlayer.this.eventHandler);
                        obtain.what = 6;
                        obtain.arg1 = errorPosition;
                        obtain.arg2 = ordinal;
                        obtain.obj = Integer.valueOf(errorCode);
                        obtain.sendToTarget();
                    }
                } else {
                    // handleResetAndRelease(null) releases the player and the handler thread,
                    // which openPlayerByURL then obtains again; this reopen sends no error event.
                    SystemMediaPlayer.this.handleResetAndRelease(null);
                    SystemMediaPlayer.this.state = PlayerState.IDLE;
                    SystemMediaPlayer.this.mediaPlayer = new HookMediaPlayer();
                    try {
                        Logger.i(SystemMediaPlayer.TAG, "reopen systemplayer, position: " + errorPosition);
                        SystemMediaPlayer.this.openPlayerByURL(SystemMediaPlayer.this.originalUrl, null, (long) errorPosition, SystemMediaPlayer.this.skipEndMs);
                    } catch (Exception e) {
                        Logger.i(SystemMediaPlayer.TAG, "OnError," + e.toString());
                        if (SystemMediaPlayer.this.eventHandler != null) {
                            Message obtain2 = Message.obtain(SystemMediaPlayer.this.eventHandler);
                            obtain2.what = 6;
                            obtain2.arg1 = errorPosition;
                            obtain2.arg2 = ordinal;
                            obtain2.obj = 113000;
                            obtain2.sendToTarget();
                        }
                    }
                }
                return true;
            }
        };
        // Maps what to an event id: 3, the first rendered video frame, to 23; 701 to 21; 702 to
        // 22; everything else to 20, which is only logged. In info-based buffering mode, 701 and
        // 702 open and close a buffering episode with its own timeout, but only between PREPARING
        // and STOPPED in PlayerState's declaration order.
        this.infoListener = new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                int i;
                Logger.i(SystemMediaPlayer.TAG, "onInfo, what: " + what + ", extra: " + extra);
                switch (what) {
                    case 3:
                        i = 23;
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START /*701*/:
                        i = 21;
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END /*702*/:
                        i = 22;
                        break;
                    default:
                        i = 20;
                        break;
                }
                if (21 == i && !SystemMediaPlayer.this.isCheckBufferByPosition() && SystemMediaPlayer.this.state.ordinal() >= PlayerState.PREPARING.ordinal() && SystemMediaPlayer.this.state.ordinal() < PlayerState.STOPPED.ordinal()) {
                    SystemMediaPlayer.this.buffering = true;
                    SystemMediaPlayer.this.startCheckBufferTimerByInfo();
                } else if (22 == i && !SystemMediaPlayer.this.isCheckBufferByPosition() && SystemMediaPlayer.this.state.ordinal() >= PlayerState.PREPARING.ordinal() && SystemMediaPlayer.this.state.ordinal() < PlayerState.STOPPED.ordinal()) {
                    SystemMediaPlayer.this.buffering = false;
                    SystemMediaPlayer.this.stopCheckBufferTimerByInfo();
                }
                // In position-based mode the platform's buffering ids are withheld, since
                // checkBufferingEvent produces its own, and only 23 is forwarded. Otherwise 21, 22
                // and 23 are forwarded, 21 even outside the state range used above.
                if (i != 20) {
                    if (!SystemMediaPlayer.this.isCheckBufferByPosition()) {
                        if (21 == i && SystemMediaPlayer.this.state.ordinal() >= PlayerState.PREPARING.ordinal() && SystemMediaPlayer.this.state.ordinal() < PlayerState.STOPPED.ordinal()) {
                            Logger.i(SystemMediaPlayer.TAG, "onInfo, msg id:" + i);
                        }
                        SystemMediaPlayer.this.notifyCallback(i, 0, 0, null);
                    } else if (23 == i) {
                        SystemMediaPlayer.this.notifyCallback(i, 0, 0, null);
                    }
                }
                // On the first rendered frame the decoder size is read again; a change publishes
                // event 3 and resizes the surface.
                if (i == 23) {
                    int width = SystemMediaPlayer.this.widthToCgiWidth(mediaPlayer.getVideoWidth());
                    int height = SystemMediaPlayer.this.heightToCgiHeight(mediaPlayer.getVideoHeight());
                    if ((height != SystemMediaPlayer.this.videoHeight || width != SystemMediaPlayer.this.videoWidth) && height > 0 && width > 0) {
                        SystemMediaPlayer.this.videoHeight = height;
                        SystemMediaPlayer.this.videoWidth = width;
                        SystemMediaPlayer.this.notifyCallback(3, width, height, null);
                        SystemMediaPlayer.this.setFixedSurfaceSize(SystemMediaPlayer.this.videoWidth, SystemMediaPlayer.this.videoHeight);
                    }
                }
                return true;
            }
        };
        // Ignored once the player is released. The first completion after an open at a positive
        // position reports startPosition instead of querying, and sends no event 1. A paused seek
        // becomes PAUSED with pausedPosition set, posting a pause again when seek_complete_pause
        // is on; a playing seek becomes STARTED and skips the next stall check. In position mode,
        // the buffering episode started by handleSeek ends here with event 22.
        this.seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                if (SystemMediaPlayer.this.mediaPlayer != null) {
                    boolean wasStartSeekPending = SystemMediaPlayer.this.startSeekPending;
                    if (SystemMediaPlayer.this.startSeekPending) {
                        SystemMediaPlayer.this.startSeekPending = false;
                        SystemMediaPlayer.this.currentPosition = SystemMediaPlayer.this.startPosition;
                    } else {
                        SystemMediaPlayer.this.currentPosition = (int) SystemMediaPlayer.this.getCurrentPositionMs();
                    }
                    if (PlayerState.PAUSED_SEEKING == SystemMediaPlayer.this.state || PlayerState.STARTED_SEEKING == SystemMediaPlayer.this.state || PlayerState.PREPARED == SystemMediaPlayer.this.state) {
                        Logger.i(SystemMediaPlayer.TAG, "onSeekComplete(), and position:" + SystemMediaPlayer.this.currentPosition);
                        // The new position becomes the baseline for the next stall check.
                        SystemMediaPlayer.this.lastCheckPosition = SystemMediaPlayer.this.getCurrentPositionMs();
                        synchronized (SystemMediaPlayer.this.stateLock) {
                            boolean endBuffering = false;
                            if (PlayerState.PAUSED_SEEKING == SystemMediaPlayer.this.state) {
                                if (SystemMediaPlayer.this.isCheckBufferByPosition()) {
                                    SystemMediaPlayer.this.buffering = false;
                                    SystemMediaPlayer.this.destroyCheckBufferTimer();
                                    endBuffering = true;
                                }
                                SystemMediaPlayer.this.pausedPosition = (long) SystemMediaPlayer.this.currentPosition;
                                if (TVKMediaPlayerConfig.PlayerConfig.seek_complete_pause.getValue().booleanValue() && SystemMediaPlayer.this.eventHandler != null) {
                                    Message obtain = Message.obtain(SystemMediaPlayer.this.eventHandler);
                                    obtain.what = 3;
                                    obtain.sendToTarget();
                                }
                                SystemMediaPlayer.this.state = PlayerState.PAUSED;
                            } else if (PlayerState.STARTED_SEEKING == SystemMediaPlayer.this.state) {
                                if (SystemMediaPlayer.this.isCheckBufferByPosition()) {
                                    SystemMediaPlayer.this.buffering = false;
                                    SystemMediaPlayer.this.destroyCheckBufferTimer();
                                    endBuffering = true;
                                }
                                SystemMediaPlayer.this.skipNextCheck = true;
                                SystemMediaPlayer.this.state = PlayerState.STARTED;
                            }
                            if (endBuffering) {
                                SystemMediaPlayer.this.notifyCallback(22, 0, 0, null);
                            }
                            // A seek made while PREPARED leaves the state PREPARED and so sends no
                            // event 1; neither does the opening seek.
                            if (!wasStartSeekPending && PlayerState.PREPARED != SystemMediaPlayer.this.state) {
                                SystemMediaPlayer.this.notifyCallback(1, 0, 0, null);
                            }
                        }
                        return;
                    }
                    Logger.i(SystemMediaPlayer.TAG, "onSeekComplete() is called in a wrong situation, mState=" + String.valueOf(SystemMediaPlayer.this.state) + ", position:" + SystemMediaPlayer.this.currentPosition);
                }
            }
        };
        // The percentage feeds getBufferPercent and getPlayerBufferLenMs.
        this.bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                SystemMediaPlayer.this.bufferPercent = percent;
            }
        };
        // Publishes a changed size through event 3. The surface is resized only when the state is
        // not IDLE, INITIALIZED or STOPPED, and during PREPARING or PREPARED only in
        // set-surface-on-open mode; in the other mode start() attaches the output later.
        this.videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                int cgiVideoWidth = SystemMediaPlayer.this.widthToCgiWidth(width);
                int cgiVideoHeight = SystemMediaPlayer.this.heightToCgiHeight(height);
                if (cgiVideoWidth > 0 && cgiVideoHeight > 0) {
                    try {
                        if (!(cgiVideoWidth == SystemMediaPlayer.this.videoWidth && cgiVideoHeight == SystemMediaPlayer.this.videoHeight)) {
                            SystemMediaPlayer.this.videoWidth = cgiVideoWidth;
                            SystemMediaPlayer.this.videoHeight = cgiVideoHeight;
                            SystemMediaPlayer.this.notifyCallback(3, cgiVideoWidth, cgiVideoHeight, null);
                        }
                    } catch (Exception e) {
                        Logger.w(SystemMediaPlayer.TAG, e.toString());
                    }
                }
                Logger.i(SystemMediaPlayer.TAG, "onVideoSizeChanged(), width:" + cgiVideoWidth + " height:" + cgiVideoHeight + ", system player state:" + String.valueOf(SystemMediaPlayer.this.state));
                if (SystemMediaPlayer.this.renderView != null && SystemMediaPlayer.this.state != PlayerState.IDLE && SystemMediaPlayer.this.state != PlayerState.INITIALIZED && SystemMediaPlayer.this.state != PlayerState.STOPPED && SystemMediaPlayer.this.videoWidth > 0 && SystemMediaPlayer.this.videoHeight > 0) {
                    if (TVKMediaPlayerConfig.PlayerConfig.system_player_set_surface_on_open.getValue().booleanValue() || (SystemMediaPlayer.this.state != PlayerState.PREPARING && SystemMediaPlayer.this.state != PlayerState.PREPARED)) {
                        SystemMediaPlayer.this.setFixedSurfaceSize(SystemMediaPlayer.this.videoWidth, SystemMediaPlayer.this.videoHeight);
                    }
                }
            }
        };
        this.statusFuture = null;
        this.prepareFuture = null;
        this.bufferFuture = null;
        this.positionFuture = null;
        this.lastCheckPosition = 0;
        this.skipNextCheck = false;
        this.startBufferFuture = null;
        // Relays capture results from either capturer to the registered capture callback, if there
        // is one.
        this.captureListener = new CaptureCallback() {
            @Override
            public void onCaptureSucceed(int captionId, long pts, int width, int height, Bitmap bitmap, long spentTimes) {
                Logger.i(SystemMediaPlayer.TAG, "onCaptureSucceed , id: " + captionId + ", width: " + width + " height: " + height + ", times: " + spentTimes);
                if (SystemMediaPlayer.this.captureCallback != null) {
                    SystemMediaPlayer.this.captureCallback.onCaptureSucceed(captionId, pts, width, height, bitmap, spentTimes);
                }
            }

            @Override
            public void onCaptureFailed(int captionId, int error) {
                Logger.e(SystemMediaPlayer.TAG, "onCaptureFailed , id: " + captionId + ", errCode: " + error);
                if (SystemMediaPlayer.this.captureCallback != null) {
                    SystemMediaPlayer.this.captureCallback.onCaptureFailed(captionId, error);
                }
            }
        };
        this.renderView = renderSurface;
        if (this.renderView != null) {
            this.renderView.readyRender();
        }
        this.context = context;
        this.mediaPlayer = new HookMediaPlayer();
        // The exception hook is installed only up to API level 19 and only when mediaplayer_hook
        // is on. Players created later by reopens are not hooked.
        if (Build.VERSION.SDK_INT <= 19 && TVKMediaPlayerConfig.PlayerConfig.mediaplayer_hook.getValue().booleanValue()) {
            hookMediaPlayer(this.mediaPlayer);
        }
    }

    /**
     * Reaches MediaPlayer's private event Handler by reflection and, if that Handler has no
     * Callback of its own, installs HookCallback so that exceptions thrown while it handles events
     * are logged. Any reflection failure is logged, and the player then works unhooked.
     */
    private void hookMediaPlayer(MediaPlayer player) {
        try {
            Field declaredField = MediaPlayer.class.getDeclaredField("mEventHandler");
            declaredField.setAccessible(true);
            Handler handler = (Handler) declaredField.get(player);
            Field declaredField2 = Handler.class.getDeclaredField("mCallback");
            declaredField2.setAccessible(true);
            if (((Handler.Callback) declaredField2.get(handler)) == null) {
                declaredField2.set(handler, new HookCallback(handler));
            }
        } catch (Exception e) {
            Logger.e(TAG, "mediaPlayerExceptionHook, " + Log.getStackTraceString(e));
        }
    }

    @Override
    @SneakyThrows
    public void openPlayerByURL(String sourceUrl, String[] strArr, long openPos, long skipEnd) {
        if (this.state != PlayerState.IDLE && this.state != PlayerState.STOPPING && this.state != PlayerState.STOPPED) {
            Logger.w(TAG, "OpenPlayerByURL errPlayerState:" + this.state);
            throw new Exception("OpenPlayerByURL:player error state: " + this.state);
        } else if (TextUtils.isEmpty(sourceUrl)) {
            Logger.w(TAG, "OpenPlayerByURL url is null");
            throw new Exception("OpenPlayerByURL:emptyURL: " + sourceUrl);
        }
        try {
            // The handler thread survives between opens only while no reset has run;
            // handleResetAndRelease returns it and sets the field to null.
            if (this.handlerThread == null) {
                this.handlerThread = ThreadManager.getInstance().obtainHandlerThread("TVK_SysMP");
            }
            this.eventHandler = new EventHandler(this.handlerThread.getLooper());
        } catch (Throwable th) {
            throw new Exception("OpenPlayerByURL failed, err: " + th.toString());
        }
        this.state = PlayerState.INITIALIZED;
        this.surfaceUpdating = false;
        // A release leaves mediaPlayer null, so a plain reopen needs a new instance here.
        if (this.mediaPlayer == null) {
            this.mediaPlayer = new HookMediaPlayer();
        }
        // When an audio track is selected, playback goes through the proxy url for that track. It
        // is requested on first use, and the source url is kept so switching back to no track can
        // return to it.
        // A selected track whose entry was released is dropped, and the source url is played.
        if (!TextUtils.isEmpty(this.currentAudioTrack) && this.audioTrackInfos.get(this.currentAudioTrack) == null) {
            this.currentAudioTrack = null;
        }
        // The proxy is requested here only when the track entry has no URL yet, with this call's
        // URL as the video source; a failed task leaves url null.
        if (!TextUtils.isEmpty(this.currentAudioTrack)) {
            if (this.audioTrackInfos.get(this.currentAudioTrack) == null || TextUtils.isEmpty(this.audioTrackInfos.get(this.currentAudioTrack).proxyUrl)) {
                requestProxyUrl(sourceUrl, this.audioTrackInfos.get(this.currentAudioTrack));
                this.url = this.audioTrackInfos.get(this.currentAudioTrack).proxyUrl;
                this.originalUrl = sourceUrl;
            } else {
                this.url = this.audioTrackInfos.get(this.currentAudioTrack).proxyUrl;
            }
        } else {
            this.url = sourceUrl;
            this.originalUrl = sourceUrl;
        }
        // Resets the new session. position starts at openPos, so errors before playback report the
        // open position. Example: openPos 90000 gives startPosition 90000, startSeekPending true
        // and position 90000; openPos 0 leaves startSeekPending false.
        this.startPosition = (int) openPos;
        this.skipEndMs = skipEnd;
        this.startSeekPending = this.startPosition > 0;
        this.duration = 0;
        this.currentPosition = 0;
        this.lastSampledPosition = 0;
        this.pausedPosition = 0;
        this.position = openPos;
        this.statusCheckCount = 0;
        this.hasPlayedData = false;
        // Without set-surface-on-open, message 1 prepares at once and start() attaches the surface
        // later.
        if (!TVKMediaPlayerConfig.PlayerConfig.system_player_set_surface_on_open.getValue().booleanValue()) {
            if (this.eventHandler != null) {
                Message obtain = Message.obtain(this.eventHandler);
                obtain.what = 1;
                obtain.sendToTarget();
            }
        } else if (this.renderView == null || this.renderView.isSurfaceReady()) {
            try {
                if (this.eventHandler != null) {
                    Message obtain2 = Message.obtain(this.eventHandler);
                    obtain2.what = 8;
                    obtain2.sendToTarget();
                }
            } catch (Exception e) {
                Logger.printException(TAG, e);
                Logger.e(TAG, "openAndPreparedWithSurface() Exception: " + e.toString());
                if (this.eventHandler != null) {
                    Message obtain3 = Message.obtain(this.eventHandler);
                    obtain3.what = 6;
                    obtain3.obj = 113013;
                    obtain3.arg1 = this.startPosition;
                    obtain3.arg2 = PlayerState.PREPARING.ordinal();
                    obtain3.sendToTarget();
                }
            }
        } else {
            // The surface callback posts message 8 once the surface exists; updateRenderSurface
            // also posts it if a ready view arrives first.
            this.openWhenSurfaceReady = true;
            Logger.e(TAG, "openPlayerByURL, surface not ready, so wait, : " + this.state);
            this.renderView.addSurfaceCallBack(this.surfaceCallback);
            Logger.i(TAG, "openPlayerByURL, addSurfaceCallBack already, callback:" + this.surfaceCallback);
        }
    }

    @Override
    @SneakyThrows
    public void openPlayerByURL(String sourceUrl, String[] referer, long openPos, long skipEnd, boolean isChangingDefinition) {
        if (isChangingDefinition) {
            throw new Exception("OpenPlayerByURL, system mediaplayer cannot support external io");
        }
        openPlayerByURL(sourceUrl, referer, openPos, skipEnd);
    }

    @Override
    @SuppressLint({"NewApi"})
    public void updateRenderSurface(RenderSurface dispView) {
        Logger.i(TAG, "updateRenderSurface, dispView is null: " + (dispView == null));
        if (!TVKMediaPlayerConfig.PlayerConfig.set_display_mul_times_surfacechange.getValue().booleanValue() && TVKMediaPlayerConfig.PlayerConfig.mediaplayer_setdisplay.getValue().booleanValue() && dispView == this.renderView) {
            Logger.i(TAG, "updateRenderSurface, same surface.");
            return;
        }
        if (this.renderView != null) {
            this.renderView.removeSurfaceCallBack(this.surfaceCallback);
        }
        final RenderSurface old = this.renderView;
        this.renderView = dispView;
        this.surfaceUpdating = true;
        // The 1000 ms window lets the error listener reopen instead of failing when the swap makes
        // the player report an error.
        MessageUtils.getScheduledExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                SystemMediaPlayer.this.surfaceUpdating = false;
            }
        }, 1000, TimeUnit.MILLISECONDS);
        if (this.renderView != null && !this.renderView.isSurfaceReady()) {
            this.updateViewWhenSurfaceReady = true;
            Logger.e(TAG, "updateRenderSurface, surface not ready, so wait, : " + this.state);
            this.renderView.addSurfaceCallBack(this.surfaceCallback);
            Logger.i(TAG, "updateRenderSurface, addSurfaceCallBack already, callback:" + this.surfaceCallback);
            // The old output is cleared with the setter that matches the new view's render object
            // type, SurfaceHolder or Surface; a view backed by a SurfaceTexture clears nothing
            // here.
            if (old != null && this.renderView.getRenderObject() != null && (this.renderView.getRenderObject() instanceof SurfaceHolder)) {
                this.mediaPlayer.setDisplay((SurfaceHolder) null);
            } else if (Build.VERSION.SDK_INT >= 14 && old != null && this.renderView.getRenderObject() != null && (this.renderView.getRenderObject() instanceof Surface)) {
                this.mediaPlayer.setSurface((Surface) null);
            }
        } else if (this.renderView != null && this.renderView.isSurfaceReady() && this.openWhenSurfaceReady) {
            this.openWhenSurfaceReady = false;
            if (this.eventHandler != null) {
                this.eventHandler.sendEmptyMessageDelayed(8, 50);
            }
        } else {
            try {
                if (this.renderView != null && this.mediaPlayer != null) {
                    this.renderView.readyRender();
                    Object renderObject = this.renderView.getRenderObject();
                    if (renderObject != null && (renderObject instanceof SurfaceHolder)) {
                        this.mediaPlayer.setDisplay((SurfaceHolder) renderObject);
                        Surface surface = ((SurfaceHolder) renderObject).getSurface();
                        if (surface == null || !surface.isValid()) {
                            Logger.e(TAG, "getSurfaceHolder is invalid");
                        }
                    } else if (Build.VERSION.SDK_INT >= 14 && renderObject != null && (renderObject instanceof SurfaceTexture)) {
                        Surface surface2 = new Surface((SurfaceTexture) renderObject);
                        this.mediaPlayer.setSurface(surface2);
                        if (surface2 == null || !surface2.isValid()) {
                            Logger.e(TAG, "surface is invalid for surfaceTexture");
                        }
                    } else if (Build.VERSION.SDK_INT >= 14 && renderObject != null && (renderObject instanceof Surface)) {
                        Surface surface3 = (Surface) renderObject;
                        this.mediaPlayer.setSurface(surface3);
                        if (surface3 == null || !surface3.isValid()) {
                            Logger.e(TAG, "surface is invalid");
                        }
                    }
                    // The fixed size is applied only when this runs on the main thread and a size
                    // is known.
                    if (Looper.myLooper() == Looper.getMainLooper() && this.videoWidth > 0 && this.videoHeight > 0) {
                        this.renderView.setFixedSize(this.videoWidth, this.videoHeight);
                    }
                }
                // A null view detaches the display.
                if (this.renderView == null) {
                    this.mediaPlayer.setDisplay((SurfaceHolder) null);
                }
            } catch (Exception e) {
                Logger.printException(TAG, e);
            }
        }
    }

    @SuppressLint({"NewApi"})
    private void openWithSurface() {
        if (this.mediaPlayer == null) {
            Logger.e(TAG, "openAndPreparedWithSurface() error, null pointer: ");
            return;
        }
        try {
            Logger.i(TAG, "openAndPreparedWithSurface()");
            this.mediaPlayer.setOnPreparedListener(this.preparedListener);
            this.mediaPlayer.setOnCompletionListener(this.completionListener);
            this.mediaPlayer.setOnErrorListener(this.errorListener);
            this.mediaPlayer.setOnInfoListener(this.infoListener);
            this.mediaPlayer.setOnBufferingUpdateListener(this.bufferingListener);
            this.mediaPlayer.setOnSeekCompleteListener(this.seekCompleteListener);
            this.mediaPlayer.setOnVideoSizeChangedListener(this.videoSizeListener);
            Logger.i(TAG, "url = " + this.url);
            if (this.httpHeaders == null || this.httpHeaders.size() < 1) {
                this.mediaPlayer.setDataSource(this.url);
            } else if (Build.VERSION.SDK_INT >= 14) {
                this.mediaPlayer.setDataSource(this.context, Uri.parse(this.url), this.httpHeaders);
            } else {
                this.mediaPlayer.setDataSource(this.url);
            }
            // Attaching the output is best-effort: a failure is logged and preparation still goes
            // ahead without it.
            try {
                if (!(this.renderView == null || this.mediaPlayer == null)) {
                    Logger.i(TAG, "openAndPreparedWithSurface, set display or surface");
                    Object renderObject = this.renderView.getRenderObject();
                    if (renderObject != null && (renderObject instanceof SurfaceHolder)) {
                        this.mediaPlayer.setDisplay((SurfaceHolder) renderObject);
                        Surface surface3 = ((SurfaceHolder) renderObject).getSurface();
                        if (surface3 == null || !surface3.isValid()) {
                            Logger.e(TAG, "getSurfaceHolder is invalid");
                        }
                    } else if (Build.VERSION.SDK_INT >= 14 && renderObject != null && (renderObject instanceof SurfaceTexture)) {
                        Surface surface4 = new Surface((SurfaceTexture) renderObject);
                        this.mediaPlayer.setSurface(surface4);
                        if (surface4 == null || !surface4.isValid()) {
                            Logger.e(TAG, "surface is invalid for surfaceTexture");
                        }
                    } else if (Build.VERSION.SDK_INT >= 14 && renderObject != null && (renderObject instanceof Surface)) {
                        Surface surface5 = (Surface) renderObject;
                        this.mediaPlayer.setSurface(surface5);
                        if (surface5 == null || !surface5.isValid()) {
                            Logger.e(TAG, "surface is invalid");
                        }
                    }
                } else {
                    Logger.i(TAG, "start Error, view is null");
                }
            } catch (Exception e) {
                Logger.printException(TAG, e);
                Logger.w(TAG, "openAndPreparedWithSurface(), " + e.toString());
            }
            // Stream type 3 is AudioManager.STREAM_MUSIC. The state must be PREPARING before
            // prepareAsync so that onPrepared accepts the result.
            this.mediaPlayer.setAudioStreamType(3);
            this.state = PlayerState.PREPARING;
            this.mediaPlayer.prepareAsync();
            if (this.looping) {
                this.mediaPlayer.setLooping(this.looping);
            }
            // The timeout posts 113001 if the state is still PREPARING after preparingTimeoutMs;
            // onPrepared and the reset paths cancel it.
            schedulePrepareTimeout();
        } catch (IllegalStateException e2) {
            cancelPrepareTimeout();
            Logger.printException(TAG, e2);
            Logger.i(TAG, "openAndPreparedWithSurface() IllegalStateException: " + e2.toString());
            if (this.eventHandler != null) {
                Message obtain = Message.obtain(this.eventHandler);
                obtain.what = 6;
                obtain.obj = 113003;
                obtain.arg1 = this.startPosition;
                obtain.arg2 = PlayerState.PREPARING.ordinal();
                obtain.sendToTarget();
            }
        } catch (IllegalArgumentException e3) {
            Logger.printException(TAG, e3);
            Logger.i(TAG, "openAndPreparedWithSurface() IllegalArgumentException: " + e3.toString());
            if (this.eventHandler != null) {
                Message obtain2 = Message.obtain(this.eventHandler);
                obtain2.what = 6;
                obtain2.obj = 113004;
                obtain2.arg1 = this.startPosition;
                obtain2.arg2 = PlayerState.PREPARING.ordinal();
                obtain2.sendToTarget();
            }
        } catch (SecurityException e4) {
            Logger.printException(TAG, e4);
            Logger.i(TAG, "openAndPreparedWithSurface() SecurityException: " + e4.toString());
            if (this.eventHandler != null) {
                Message obtain3 = Message.obtain(this.eventHandler);
                obtain3.what = 6;
                obtain3.obj = 113005;
                obtain3.arg1 = this.startPosition;
                obtain3.arg2 = PlayerState.PREPARING.ordinal();
                obtain3.sendToTarget();
            }
        } catch (IOException e5) {
            Logger.printException(TAG, e5);
            Logger.i(TAG, "openAndPreparedWithSurface() IOException: " + e5.toString());
            if (this.eventHandler != null) {
                Message obtain4 = Message.obtain(this.eventHandler);
                obtain4.what = 6;
                obtain4.obj = 113012;
                obtain4.arg1 = this.startPosition;
                obtain4.arg2 = PlayerState.PREPARING.ordinal();
                obtain4.sendToTarget();
            }
        } catch (Exception e6) {
            Logger.printException(TAG, e6);
            Logger.i(TAG, "openAndPreparedWithSurface() Exception: " + e6.toString());
            if (this.eventHandler != null) {
                Message obtain5 = Message.obtain(this.eventHandler);
                obtain5.what = 6;
                obtain5.obj = 113013;
                obtain5.arg1 = this.startPosition;
                obtain5.arg2 = PlayerState.PREPARING.ordinal();
                obtain5.sendToTarget();
            }
        }
    }

    /**
     * Handles message 1. It takes the same steps and uses the same error codes as openWithSurface,
     * but attaches no output; start() does that after preparation.
     */
    private void openAndPrepare() {
        if (this.mediaPlayer == null) {
            Logger.e(TAG, "openAndPrepared() error, null pointer: ");
            return;
        }
        Logger.i(TAG, "openAndPrepared()");
        this.mediaPlayer.setOnPreparedListener(this.preparedListener);
        this.mediaPlayer.setOnCompletionListener(this.completionListener);
        this.mediaPlayer.setOnErrorListener(this.errorListener);
        this.mediaPlayer.setOnInfoListener(this.infoListener);
        this.mediaPlayer.setOnBufferingUpdateListener(this.bufferingListener);
        this.mediaPlayer.setOnSeekCompleteListener(this.seekCompleteListener);
        this.mediaPlayer.setOnVideoSizeChangedListener(this.videoSizeListener);
        try {
            Logger.i(TAG, "mUrl = " + this.url);
            if (this.httpHeaders == null || this.httpHeaders.size() < 1) {
                this.mediaPlayer.setDataSource(this.url);
            } else if (Build.VERSION.SDK_INT >= 14) {
                this.mediaPlayer.setDataSource(this.context, Uri.parse(this.url), this.httpHeaders);
            } else {
                this.mediaPlayer.setDataSource(this.url);
            }
            this.mediaPlayer.setAudioStreamType(3);
            this.state = PlayerState.PREPARING;
            this.mediaPlayer.prepareAsync();
            if (this.looping) {
                this.mediaPlayer.setLooping(this.looping);
            }
            schedulePrepareTimeout();
        } catch (IllegalStateException e) {
            cancelPrepareTimeout();
            Logger.printException(TAG, e);
            Logger.i(TAG, "OpenPlayerByURL() IllegalStateException: " + e.toString());
            if (this.eventHandler != null) {
                Message obtain = Message.obtain(this.eventHandler);
                obtain.what = 6;
                obtain.obj = 113003;
                obtain.arg1 = this.startPosition;
                obtain.arg2 = PlayerState.PREPARING.ordinal();
                obtain.sendToTarget();
            }
        } catch (IllegalArgumentException e2) {
            Logger.printException(TAG, e2);
            Logger.i(TAG, "OpenPlayerByURL() IllegalArgumentException: " + e2.toString());
            if (this.eventHandler != null) {
                Message obtain2 = Message.obtain(this.eventHandler);
                obtain2.what = 6;
                obtain2.obj = 113004;
                obtain2.arg1 = this.startPosition;
                obtain2.arg2 = PlayerState.PREPARING.ordinal();
                obtain2.sendToTarget();
            }
        } catch (SecurityException e3) {
            Logger.printException(TAG, e3);
            Logger.i(TAG, "OpenPlayerByURL() SecurityException: " + e3.toString());
            if (this.eventHandler != null) {
                Message obtain3 = Message.obtain(this.eventHandler);
                obtain3.what = 6;
                obtain3.obj = 113005;
                obtain3.arg1 = this.startPosition;
                obtain3.arg2 = PlayerState.PREPARING.ordinal();
                obtain3.sendToTarget();
            }
        } catch (IOException e4) {
            Logger.printException(TAG, e4);
            Logger.i(TAG, "OpenPlayerByURL() IOException: " + e4.toString());
            if (this.eventHandler != null) {
                Message obtain4 = Message.obtain(this.eventHandler);
                obtain4.what = 6;
                obtain4.obj = 113012;
                obtain4.arg1 = this.startPosition;
                obtain4.arg2 = PlayerState.PREPARING.ordinal();
                obtain4.sendToTarget();
            }
        } catch (Exception e5) {
            Logger.printException(TAG, e5);
            Logger.i(TAG, "OpenPlayerByURL() Exception: " + e5.toString());
            if (this.eventHandler != null) {
                Message obtain5 = Message.obtain(this.eventHandler);
                obtain5.what = 6;
                obtain5.obj = 113013;
                obtain5.arg1 = this.startPosition;
                obtain5.arg2 = PlayerState.PREPARING.ordinal();
                obtain5.sendToTarget();
            }
        }
    }

    @Override
    public void pause() {
        Logger.i(TAG, "pause");
        if (this.eventHandler != null) {
            Message obtain = Message.obtain(this.eventHandler);
            obtain.what = 3;
            obtain.sendToTarget();
        }
    }

    @Override
    @SuppressLint({"NewApi"})
    public void start() {
        if (this.state == PlayerState.PREPARED) {
            if (!TVKMediaPlayerConfig.PlayerConfig.system_player_set_surface_on_open.getValue().booleanValue()) {
                // Returning here leaves the state PREPARED; onSurfaceCreated calls start() again.
                if (this.renderView != null && !this.renderView.isSurfaceReady()) {
                    this.startWhenSurfaceReady = true;
                    Logger.e(TAG, "start, surface not ready, so wait, : " + this.state);
                    this.renderView.addSurfaceCallBack(this.surfaceCallback);
                    Logger.i(TAG, "start, addSurfaceCallBack already, callback:" + this.surfaceCallback);
                    return;
                }
                try {
                    if (this.renderView != null && this.mediaPlayer != null) {
                        Logger.i(TAG, "start, set display or surface");
                        Object renderObject = this.renderView.getRenderObject();
                        if (renderObject != null && (renderObject instanceof SurfaceHolder)) {
                            this.mediaPlayer.setDisplay((SurfaceHolder) renderObject);
                            Surface surface = ((SurfaceHolder) renderObject).getSurface();
                            if (surface == null || !surface.isValid()) {
                                Logger.e(TAG, "getSurfaceHolder is invalid");
                            }
                        } else if (Build.VERSION.SDK_INT >= 14 && renderObject != null && (renderObject instanceof SurfaceTexture)) {
                            Surface surface2 = new Surface((SurfaceTexture) renderObject);
                            this.mediaPlayer.setSurface(surface2);
                            if (surface2 == null || !surface2.isValid()) {
                                Logger.e(TAG, "surface is invalid for surfaceTexture");
                            }
                        } else if (Build.VERSION.SDK_INT >= 14 && renderObject != null && (renderObject instanceof Surface)) {
                            Surface surface3 = (Surface) renderObject;
                            this.mediaPlayer.setSurface(surface3);
                            if (surface3 == null || !surface3.isValid()) {
                                Logger.e(TAG, "surface is invalid");
                            }
                        }
                    } else {
                        Logger.i(TAG, "start Error");
                    }
                } catch (IllegalStateException e) {
                    Logger.w(TAG, "onPrepared(), " + e.toString());
                }
            }
            // For two specific CPU hardware identifiers, the SurfaceHolder display is set again
            // right before starting; errors there are logged.
            if ("rtd299x".equalsIgnoreCase(CpuUtils.getCpuHardware()) || "rtd299o".equalsIgnoreCase(CpuUtils.getCpuHardware())) {
                try {
                    Object renderObject2 = this.renderView.getRenderObject();
                    if (renderObject2 != null && (renderObject2 instanceof SurfaceHolder)) {
                        Logger.i(TAG, "Konka setDisplay again");
                        this.mediaPlayer.setDisplay((SurfaceHolder) renderObject2);
                        Surface surface4 = ((SurfaceHolder) renderObject2).getSurface();
                        if (surface4 == null || !surface4.isValid()) {
                            Logger.e(TAG, "getSurfaceHolder is invalid");
                        }
                    }
                } catch (Exception e2) {
                    Logger.w(TAG, "setDisplay:" + e2.toString());
                }
            }
            if (this.state == PlayerState.PAUSED_SEEKING) {
                this.state = PlayerState.STARTED_SEEKING;
            } else {
                this.state = PlayerState.STARTED;
            }
            // No null check here: PREPARED and PAUSED are reached only after openPlayerByURL has
            // created the handler, and handleResetAndRelease sets STOPPED before it clears the
            // handler.
            this.eventHandler.sendEmptyMessage(2);
            // hasPlayedData is reset so that the no-data check and the auto-seek measure from this
            // start.
            this.hasPlayedData = false;
            startPositionTimer();
            Logger.i(TAG, "start(), isAllowCheckBufferByPosition = " + isCheckBufferByPosition());
            if (isCheckBufferByPosition()) {
                scheduleStatusCheck();
                // After start_auto_seek_delay_time, a seek 500 ms ahead is issued directly on the
                // handler thread if no movement was seen, the state is not PAUSED and
                // statusTimeoutMs was raised above 10000. Example: position 30000 gives
                // handleSeek(30500, 2). autoSeeking keeps the jump hidden from
                // getCurrentPositionMs until playback is seen.
                this.eventHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!SystemMediaPlayer.this.hasPlayedData && SystemMediaPlayer.this.statusTimeoutMs > 10000 && SystemMediaPlayer.this.state != PlayerState.PAUSED) {
                            SystemMediaPlayer.this.autoSeeking = true;
                            SystemMediaPlayer.this.handleSeek((int) (SystemMediaPlayer.this.position + 500), 2);
                        }
                    }
                }, TVKMediaPlayerConfig.PlayerConfig.start_auto_seek_delay_time.getValue().longValue());
            }
        } else if (this.state == PlayerState.PAUSED || this.state == PlayerState.PAUSED_SEEKING) {
            Logger.i(TAG, "Resume");
            if (this.state == PlayerState.PAUSED_SEEKING) {
                this.state = PlayerState.STARTED_SEEKING;
            } else {
                this.state = PlayerState.STARTED;
            }
            this.eventHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Runs for message 2. The stored speed is reapplied and the duration refreshed after each
     * start or resume.
     */
    private void startMediaPlayer() {
        this.mediaPlayer.start();
        handlePlaySpeed(this.playSpeed);
        if (TVKMediaPlayerConfig.PlayerConfig.vinfo_duration_enable.getValue().booleanValue()) {
            this.duration = (int) this.cgiDurationMs;
        } else {
            this.duration = this.mediaPlayer.getDuration();
        }
        Logger.i(TAG, "mBaseDuration=" + this.duration);
    }

    /**
     * Pausing mid-seek moves to PAUSED_SEEKING and leaves pausedPosition to onSeekComplete; a
     * plain pause records the smoothed position. The MediaPlayer call runs outside stateLock, and
     * its failures are only logged.
     */
    private void handlePause() {
        Logger.i(TAG, "handlePause");
        synchronized (this.stateLock) {
            if (this.state == PlayerState.STARTED || this.state == PlayerState.STARTED_SEEKING) {
                if (this.state == PlayerState.STARTED_SEEKING) {
                    this.state = PlayerState.PAUSED_SEEKING;
                } else {
                    this.pausedPosition = this.position;
                    this.state = PlayerState.PAUSED;
                }
            } else {
                Logger.e(TAG, "handlePause, current state:" + this.state + ", no support pause.");
                return;
            }
        }
        Logger.i(TAG, "pause()");
        try {
            this.mediaPlayer.pause();
        } catch (Exception e) {
            Logger.e(TAG, "[handlPause] " + e.toString());
        }
    }

    @Override
    @SneakyThrows
    public void stop() {
        synchronized (this.stateLock) {
            if (this.state == PlayerState.STOPPING || this.state == PlayerState.STOPPED) {
                Logger.w(TAG, "Stop:error state: " + this.state);
                return;
            }
            this.state = PlayerState.STOPPING;
        }
        // In async mode, the stop runs at the front of the handler queue, and the caller waits at
        // most 2500 ms for handleStop to notify. Without a handler it returns at once, leaving
        // the state STOPPING.
        if (TVKMediaPlayerConfig.PlayerConfig.sys_player_asyn_stop.getValue().booleanValue()) {
            if (this.eventHandler != null) {
                synchronized (this.stopLock) {
                    Message obtain = Message.obtain();
                    obtain.what = 5;
                    this.eventHandler.sendMessageAtFrontOfQueue(obtain);
                    this.stopLock.wait(2500);
                }
            }
            return;
        }
        handleStop();
    }

    @Override
    public void stopAsync() {
        stop();
    }

    /**
     * Marks STOPPED, releases the player, timers, proxy tasks and handler thread through
     * handleResetAndRelease without sending an event, then wakes a caller waiting in stop().
     */
    private void handleStop() {
        if (this.state == PlayerState.STOPPED) {
            Logger.w(TAG, "Stop:error state: " + this.state);
        }
        this.state = PlayerState.STOPPED;
        try {
            Logger.i(TAG, "handleStop()");
            handleResetAndRelease(null);
            releaseProxyTasks();
        } catch (Exception e) {
            Logger.e(TAG, "stop_Async exception: ");
        }
        if (TVKMediaPlayerConfig.PlayerConfig.sys_player_asyn_stop.getValue().booleanValue()) {
            synchronized (this.stopLock) {
                // stop() released this monitor while waiting, so notify can take it; if that wait
                // has already timed out, nobody is woken.
                this.stopLock.notify();
            }
            Logger.e(TAG, "MediaPlayer release finish.");
        }
    }

    @Override
    public void seekTo(int msec, int mode) {
        if (PlayerState.IDLE == this.state || PlayerState.INITIALIZED == this.state || PlayerState.PREPARING == this.state) {
            Logger.i(TAG, "system player seekto state:" + this.state + ", value" + msec);
            if (2 == mode) {
                this.position = (long) msec;
                this.startPosition = msec;
                return;
            }
            return;
        }
        if (this.eventHandler != null) {
            Message obtain = Message.obtain(this.eventHandler);
            obtain.what = 4;
            obtain.arg1 = msec;
            obtain.arg2 = mode;
            obtain.sendToTarget();
        }
    }

    @Override
    public void seekToNextClip() {
    }

    /**
     * Valid from PREPARED, STARTED, PAUSED or a seeking state. Playing states move to
     * STARTED_SEEKING, paused ones to PAUSED_SEEKING, and PREPARED stays as it is. Modes 2, 16 and
     * 18 take value as milliseconds; mode 4 takes it as a percentage of the duration. Any other
     * mode restores the previous state and does not seek.
     */
    private void handleSeek(int value, int mode) {
        Logger.i(TAG, "system player handleSeek state:" + this.state + ", value" + value);
        if (this.state != PlayerState.STARTED && this.state != PlayerState.PAUSED && this.state != PlayerState.STARTED_SEEKING && this.state != PlayerState.PAUSED_SEEKING && this.state != PlayerState.PREPARED) {
            Logger.w(TAG, "SeekTo:error state:" + this.state);
            return;
        }
        PlayerState stateBeforeSeek = this.state;
        if (this.state == PlayerState.STARTED || this.state == PlayerState.STARTED_SEEKING) {
            this.state = PlayerState.STARTED_SEEKING;
        } else if (this.state == PlayerState.PAUSED || this.state == PlayerState.PAUSED_SEEKING) {
            this.state = PlayerState.PAUSED_SEEKING;
        }
        if (this.duration <= 0) {
            if (TVKMediaPlayerConfig.PlayerConfig.vinfo_duration_enable.getValue().booleanValue()) {
                this.duration = (int) this.cgiDurationMs;
            } else {
                this.duration = this.mediaPlayer.getDuration();
            }
        }
        int durationMs = this.duration;
        // If the duration is still unknown, percentage seeks use the cgi duration.
        if (this.duration <= 0 && this.cgiDurationMs > 0) {
            Logger.i(TAG, "handleSeek: system duration :" + durationMs + ", use cgi duration: " + this.cgiDurationMs);
            durationMs = (int) this.cgiDurationMs;
        }
        Logger.i(TAG, "In SysPlayer SeekTo: value= " + value + " mode= " + mode + " duration= " + durationMs);
        if (mode == 2 || mode == 16 || mode == 18) {
            this.position = (long) value;
            this.seekTarget = (long) value;
            this.mediaPlayer.seekTo(value);
            // During an open buffering episode only the stall baseline moves to the target.
            // Otherwise, in position mode, the seek opens an episode with event 21, which
            // onSeekComplete or the stall timer closes.
            if (this.buffering) {
                this.bufferCheckPosition = (long) value;
            } else if (isCheckBufferByPosition()) {
                this.buffering = true;
                notifyCallback(21, 0, 0, null);
                startCheckBufferTimer();
            }
        } else if (mode == 4) {
            // Example: duration 600000 and value 25 give 150000 ms. The product is computed in
            // int, so duration times value must stay within int range.
            int seekPosition = (durationMs * value) / 100;
            this.seekTarget = (long) seekPosition;
            this.position = (long) seekPosition;
            this.mediaPlayer.seekTo(seekPosition);
            if (this.buffering) {
                this.bufferCheckPosition = (long) seekPosition;
            } else if (isCheckBufferByPosition()) {
                this.buffering = true;
                notifyCallback(21, 0, 0, null);
                startCheckBufferTimer();
            }
        } else {
            Logger.w(TAG, "Wrong Seek Mode: " + mode);
            this.state = stateBeforeSeek;
        }
    }

    @Override
    public long getDurationMs() {
        long j = (long) this.duration;
        if (this.mediaPlayer != null && this.state != PlayerState.IDLE && this.state != PlayerState.INITIALIZED && this.state != PlayerState.PREPARING && this.state != PlayerState.PREPARED && this.state != PlayerState.STOPPED && this.duration <= 0) {
            try {
                if (TVKMediaPlayerConfig.PlayerConfig.vinfo_duration_enable.getValue().booleanValue()) {
                    this.duration = (int) this.cgiDurationMs;
                } else {
                    this.duration = this.mediaPlayer.getDuration();
                }
                return (long) this.duration;
            } catch (Exception e) {
                Logger.printException(TAG, e);
            }
        }
        return j;
    }

    @Override
    public long getCurrentPositionMs() {
        if (this.mediaPlayer != null && this.state != PlayerState.IDLE && this.state != PlayerState.INITIALIZED && this.state != PlayerState.PREPARING && this.state != PlayerState.STOPPED) {
            if (this.state == PlayerState.PREPARED) {
                this.currentPosition = this.startPosition;
            } else if (this.state == PlayerState.STARTED_SEEKING || this.state == PlayerState.PAUSED_SEEKING) {
                if (!this.autoSeeking) {
                    this.currentPosition = (int) this.seekTarget;
                }
            } else if (this.state == PlayerState.PAUSED && this.pausedPosition > 0) {
                return this.pausedPosition;
            }
        }
        // A sample beyond a known duration is replaced by the last reported value. Example:
        // duration 600000, sample 600500 and last value 599600 return 599600.
        if (this.currentPosition > this.duration && this.duration > 0) {
            Logger.i(TAG, "getCurrentPositionMs, position error , posi: " + this.currentPosition + ", lastPosi: " + this.lastPosition + ", duration: " + this.duration);
            this.currentPosition = this.lastPosition;
        }
        // During an auto-seek, a value equal to the seek target is replaced by the last reported
        // one, so the nudge does not show.
        if (this.autoSeeking && this.currentPosition == ((int) this.seekTarget)) {
            this.currentPosition = this.lastPosition;
        }
        this.lastPosition = this.currentPosition;
        return (long) this.lastPosition;
    }

    @Override
    public int getVideoWidth() {
        if (this.mediaPlayer == null || this.state == PlayerState.IDLE || this.state == PlayerState.INITIALIZED || this.state == PlayerState.PREPARING || this.state == PlayerState.STOPPED) {
            Logger.i(TAG, "getVideoWidth() is called in improper situation: " + this.state);
            return 0;
        }
        return this.videoWidth;
    }

    @Override
    public int getVideoHeight() {
        if (this.mediaPlayer == null || this.state == PlayerState.IDLE || this.state == PlayerState.INITIALIZED || this.state == PlayerState.PREPARING || this.state == PlayerState.STOPPED) {
            Logger.i(TAG, "getVideoHeight() is called in improper situation: " + this.state);
            return 0;
        }
        return this.videoHeight;
    }

    @Override
    public int getVideoRotation() {
        if (this.mediaPlayer == null || this.state == PlayerState.IDLE || this.state == PlayerState.INITIALIZED || this.state == PlayerState.PREPARING || this.state == PlayerState.STOPPED) {
            Logger.i(TAG, "getVideoRotation() is called in improper situation: " + this.state);
            return 0;
        }
        Logger.i(TAG, "getVideoRotation() is unsupported by system player");
        return 0;
    }

    @Override
    public boolean isPlaying() {
        if (this.mediaPlayer == null) {
            Logger.i(TAG, "isPlaying() is called when mMediaPlayer is null!");
            return false;
        } else if (this.state == PlayerState.STARTED || this.state == PlayerState.STARTED_SEEKING) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isPausing() {
        return PlayerState.PAUSED == this.state || PlayerState.PAUSED_SEEKING == this.state;
    }

    /**
     * Non-positive sizes and a missing view are ignored.
     */
    private void setFixedSurfaceSize(int width, int height) {
        if (width > 0 && height > 0 && this.renderView != null) {
            this.renderView.setFixedSize(width, height);
        }
    }

    /**
     * Returns the cgi width when use_cgi_video_wh is on or the decoder gave 0, and the decoder
     * width otherwise. Example: with the flag off, 1280 gives 1280 and 0 gives cgiWidth.
     */
    private int widthToCgiWidth(int width) {
        Logger.i(TAG, "widthToCgiWidth, use cgi video wh:" + String.valueOf(TVKMediaPlayerConfig.PlayerConfig.use_cgi_video_wh.getValue()));
        if (TVKMediaPlayerConfig.PlayerConfig.use_cgi_video_wh.getValue().booleanValue() || width == 0) {
            return this.cgiWidth;
        }
        return width;
    }

    /**
     * Same rule as widthToCgiWidth, applied to heights.
     */
    private int heightToCgiHeight(int height) {
        Logger.i(TAG, "heightToCgiHeight, use cgi video wh:" + String.valueOf(TVKMediaPlayerConfig.PlayerConfig.use_cgi_video_wh.getValue()));
        if (TVKMediaPlayerConfig.PlayerConfig.use_cgi_video_wh.getValue().booleanValue() || height == 0) {
            return this.cgiHeight;
        }
        return height;
    }

    /**
     * Runs the player steps one after another on one thread. The message ids are 1 open, 2 start,
     * 3 pause, 4 seek, 5 stop, 6 reset with an error or end code, 8 open with surface, 9 speed and
     * 10 end position; unknown ids are logged.
     */
    private class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int i = msg.what;
            Logger.i(SystemMediaPlayer.TAG, "EventHandler msg msg.what: " + i + ", value: " + i + ", arg1: " + msg.arg1 + ", arg2: " + msg.arg2);
            switch (i) {
                case 1:
                    Logger.i(SystemMediaPlayer.TAG, "eventHandler OPEN_MSG");
                    SystemMediaPlayer.this.openAndPrepare();
                    return;
                case 2:
                    SystemMediaPlayer.this.startMediaPlayer();
                    return;
                case 3:
                    SystemMediaPlayer.this.handlePause();
                    return;
                case 4:
                    SystemMediaPlayer.this.handleSeek(msg.arg1, msg.arg2);
                    return;
                case 5:
                    SystemMediaPlayer.this.handleStop();
                    return;
                case 6:
                    SystemMediaPlayer.this.handleResetAndRelease(msg);
                    return;
                case 8:
                    Logger.i(SystemMediaPlayer.TAG, "eventHandler OPEN_WITH_SUFACE_MSG");
                    SystemMediaPlayer.this.openWithSurface();
                    return;
                case 9:
                    // Message 9 must carry a Float and message 10 a Pair of Longs, otherwise the
                    // cast fails.
                    SystemMediaPlayer.this.handlePlaySpeed(((Float) msg.obj).floatValue());
                    return;
                case 10:
                    SystemMediaPlayer.this.handleStartEndPosition((Pair) msg.obj);
                    return;
                default:
                    Logger.i(SystemMediaPlayer.TAG, "eventHandler unknow msg");
                    return;
            }
        }
    }

    @Override
    public int getPlayerDescriptionId() {
        return 1;
    }

    /**
     * One-shot check statusTimeoutMs after start. If the position still equals startPosition, no
     * playback was seen, the duration is known and the player is not paused, code 113002 is posted
     * with startPosition. Example: opened at 0 with the 10000 ms default and still at 0 after 10
     * seconds, it posts the error. A check already pending is not replaced.
     */
    private void scheduleStatusCheck() {
        synchronized (this.statusLock) {
            if (this.statusFuture == null) {
                this.statusFuture = MessageUtils.getScheduledExecutor().schedule(new Runnable() {
                    @Override
                    public void run() {
                        if (SystemMediaPlayer.this.mediaPlayer != null && SystemMediaPlayer.this.getCurrentPositionMs() == ((long) SystemMediaPlayer.this.startPosition) && !SystemMediaPlayer.this.hasPlayedData && SystemMediaPlayer.this.getDurationMs() > 0 && SystemMediaPlayer.this.state != PlayerState.PAUSED) {
                            Logger.e(SystemMediaPlayer.TAG, "mCheckStatus, post PLAYER_SYSPLAYER_PREPARED_BUT_NODATA");
                            if (SystemMediaPlayer.this.eventHandler != null) {
                                Message obtain = Message.obtain(SystemMediaPlayer.this.eventHandler);
                                obtain.what = 6;
                                obtain.obj = 113002;
                                obtain.arg1 = SystemMediaPlayer.this.startPosition;
                                obtain.arg2 = PlayerState.STARTED.ordinal();
                                obtain.sendToTarget();
                            }
                        }
                    }
                }, this.statusTimeoutMs, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * cancel(true) also interrupts a run in progress; clearing the field lets the next start
     * schedule again.
     */
    private synchronized void cancelStatusCheck() {
        synchronized (this.statusLock) {
            if (this.statusFuture != null) {
                this.statusFuture.cancel(true);
                this.statusFuture = null;
            }
        }
    }

    /**
     * One-shot: a player still PREPARING after preparingTimeoutMs gets code 113001. A pending
     * timeout is not replaced.
     */
    private void schedulePrepareTimeout() {
        synchronized (this.prepareLock) {
            if (this.prepareFuture == null) {
                this.prepareFuture = MessageUtils.getScheduledExecutor().schedule(new Runnable() {
                    @Override
                    public void run() {
                        if (SystemMediaPlayer.this.state == PlayerState.PREPARING) {
                            Logger.e(SystemMediaPlayer.TAG, "mCheckPreparingStatus, post PLAYER_SYSPLAYER_PREPARE_TIMEOUT");
                            if (SystemMediaPlayer.this.eventHandler != null) {
                                Message obtain = Message.obtain(SystemMediaPlayer.this.eventHandler);
                                obtain.what = 6;
                                obtain.obj = 113001;
                                obtain.arg1 = SystemMediaPlayer.this.startPosition;
                                obtain.arg2 = PlayerState.PREPARING.ordinal();
                                obtain.sendToTarget();
                            }
                        }
                    }
                }, this.preparingTimeoutMs, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Called from onPrepared, from the IllegalStateException path of the open methods and from the
     * release paths.
     */
    private synchronized void cancelPrepareTimeout() {
        synchronized (this.prepareLock) {
            if (this.prepareFuture != null) {
                this.prepareFuture.cancel(true);
                this.prepareFuture = null;
            }
        }
    }

    /**
     * Opens a stall episode. The baseline is the current reported position, or startPosition when
     * that is 0. After bufferTimeoutMs: a moved position ends buffering with event 22, a paused
     * player drops the episode quietly, and otherwise code 113009 is posted with the baseline.
     * Example: baseline 45000 and still 45000 after 12000 ms while STARTED gives 113009 with
     * 45000. A pending timer keeps its original deadline.
     */
    private void startCheckBufferTimer() {
        Logger.i(TAG, "startCheckBufferTimer");
        this.bufferCheckPosition = getCurrentPositionMs();
        if (0 == this.bufferCheckPosition) {
            this.bufferCheckPosition = (long) this.startPosition;
        }
        this.buffering = true;
        synchronized (this.bufferLock) {
            if (this.bufferFuture == null) {
                this.bufferFuture = MessageUtils.getScheduledExecutor().schedule(new Runnable() {
                    @Override
                    public void run() {
                        if (SystemMediaPlayer.this.bufferCheckPosition != SystemMediaPlayer.this.getCurrentPositionMs()) {
                            Logger.i(SystemMediaPlayer.TAG, "mCheckBufferStatus, position not equal");
                            SystemMediaPlayer.this.destroyCheckBufferTimer();
                            SystemMediaPlayer.this.lastCheckPosition = SystemMediaPlayer.this.getCurrentPositionMs();
                            SystemMediaPlayer.this.buffering = false;
                            SystemMediaPlayer.this.notifyCallback(22, 0, 0, null);
                            Logger.i(SystemMediaPlayer.TAG, "mCheckBufferStatus: PLAYER_INFO_ENDOF_BUFFERING.");
                        } else if (PlayerState.PAUSED == SystemMediaPlayer.this.state) {
                            Logger.i(SystemMediaPlayer.TAG, "mCheckBufferStatus, paused state");
                            SystemMediaPlayer.this.buffering = false;
                        } else {
                            Logger.i(SystemMediaPlayer.TAG, "mCheckBufferStatus post error");
                            if (SystemMediaPlayer.this.eventHandler != null) {
                                Message obtain = Message.obtain(SystemMediaPlayer.this.eventHandler);
                                obtain.what = 6;
                                obtain.obj = 113009;
                                obtain.arg1 = (int) SystemMediaPlayer.this.bufferCheckPosition;
                                obtain.arg2 = SystemMediaPlayer.this.state.ordinal();
                                obtain.sendToTarget();
                            }
                            SystemMediaPlayer.this.buffering = false;
                        }
                    }
                }, this.bufferTimeoutMs, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Also clears buffering, so callers ending an episode need not; with nothing scheduled, it
     * only clears the flag.
     */
    private synchronized void destroyCheckBufferTimer() {
        Logger.i(TAG, "destroyCheckBufferTimer");
        this.buffering = false;
        synchronized (this.bufferLock) {
            if (this.bufferFuture != null) {
                this.bufferFuture.cancel(true);
                this.bufferFuture = null;
            }
        }
    }

    /**
     * Runs checkBufferingEvent every 400 ms, starting now, on the shared executor until
     * stopPositionTimer runs during a release. A resume does not restart it because it keeps
     * running while paused.
     */
    private void startPositionTimer() {
        synchronized (this.positionLock) {
            if (this.positionFuture == null) {
                this.positionFuture = MessageUtils.getScheduledExecutor().scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        SystemMediaPlayer.this.checkBufferingEvent();
                    }
                }, 0, 400, TimeUnit.MILLISECONDS);
            }
        }
    }

    private synchronized void stopPositionTimer() {
        synchronized (this.positionLock) {
            if (this.positionFuture != null) {
                this.positionFuture.cancel(true);
                this.positionFuture = null;
            }
        }
    }

    /**
     * Runs every 400 ms. It first samples the player and advances the smoothed position. Then, on
     * every fourth tick, it checks for the skip-end point and, in position mode, for the start or
     * end of buffering.
     */
    private void checkBufferingEvent() {
        this.currentPosition = (int) getSystemPosition();
        // A moved, positive sample is accepted if it is less than 1500 ms ahead of position or of
        // the previous sample. Example: with position 10000 and previous sample 10400, a sample of
        // 20000 is rejected; the next sample 20400 is 400 ahead of 20000 and accepted. Backward
        // moves always pass the first test.
        if (this.currentPosition != this.position && this.currentPosition > 0 && (this.currentPosition - this.position < 1500 || (this.lastSampledPosition > 0 && this.currentPosition - this.lastSampledPosition < 1500))) {
            this.position = (long) this.currentPosition;
        }
        this.lastSampledPosition = (long) this.currentPosition;
        long currentPositionMs = getCurrentPositionMs();
        // Nothing more is checked while the position is 0 and nothing has played, or while the
        // duration is unknown.
        if (this.mediaPlayer == null || (currentPositionMs <= 0 && !this.hasPlayedData) || getDurationMs() <= 0) {
            return;
        }
        // The first value that differs from startPosition marks playback as begun and ends an
        // auto-seek.
        if (!this.hasPlayedData && currentPositionMs != ((long) this.startPosition)) {
            this.hasPlayedData = true;
            if (this.autoSeeking) {
                this.autoSeeking = false;
            }
        }
        this.statusCheckCount++;
        // Example: ticks 1 to 3 return here; tick 4 resets the count and runs the checks, about
        // every 1600 ms.
        if (this.statusCheckCount % 4 != 0) {
            return;
        }
        this.statusCheckCount = 0;
        // Example: duration 600000, skipEndMs 30000 and position 569950 leave 50 ms, within 100,
        // so message 6 with code 0 ends playback.
        if (this.duration > 0 && this.skipEndMs > 0 && ((long) this.duration) - currentPositionMs - this.skipEndMs <= 100) {
            Logger.i(TAG, "checkBuffingEvent, skip end, mBaseDuration: " + this.duration + ", curPosition:" + currentPositionMs + ", mSkipEndMilsec:" + this.skipEndMs);
            if (this.eventHandler != null) {
                Message obtain = Message.obtain(this.eventHandler);
                obtain.what = 6;
                obtain.obj = 0;
                obtain.sendToTarget();
            }
        } else if (isCheckBufferByPosition()) {
            // An open episode ends with event 22 when playing and the position has moved, while a
            // seek's episode is left to onSeekComplete. In PREPARED, PAUSED, STOPPING or an idle
            // state the episode is closed at once, with the position as arg1.
            if (this.buffering) {
                if (this.state != PlayerState.IDLE && this.state != PlayerState.INITIALIZED && this.state != PlayerState.PREPARING && this.state != PlayerState.PREPARED && this.state != PlayerState.PAUSED && this.state != PlayerState.STOPPING && this.state != PlayerState.STOPPED) {
                    if (this.state == PlayerState.PAUSED_SEEKING || this.state == PlayerState.STARTED_SEEKING) {
                        Logger.i(TAG, "checkBuffing(): SEEKING's END_OF_BUFFERING will be sent in onSeekComplete, status " + this.state);
                    } else if (this.state == PlayerState.STARTED) {
                        if (this.lastCheckPosition != currentPositionMs) {
                            destroyCheckBufferTimer();
                            this.lastCheckPosition = currentPositionMs;
                            this.buffering = false;
                            notifyCallback(22, 0, 0, null);
                            Logger.i(TAG, "checkBuffing(): PLAYER_INFO_ENDOF_BUFFERING is sent because pos is changed.");
                        }
                    } else {
                        Logger.w(TAG, "checkBuffing(): We find a unproceeded status " + this.state);
                    }
                } else {
                    destroyCheckBufferTimer();
                    this.lastCheckPosition = currentPositionMs;
                    this.buffering = false;
                    notifyCallback(22, (int) currentPositionMs, 0, null);
                    Logger.i(TAG, "checkBuffing(): PLAYER_INFO_ENDOF_BUFFERING is sent in status " + this.state);
                }
            } else if (this.state != PlayerState.IDLE && this.state != PlayerState.INITIALIZED && this.state != PlayerState.PREPARING && this.state != PlayerState.PREPARED && this.state != PlayerState.PAUSED && this.state != PlayerState.STOPPED && this.state != PlayerState.PAUSED_SEEKING && this.state != PlayerState.STARTED_SEEKING) {
                if (this.state == PlayerState.STARTED) {
                    if (this.lastCheckPosition == currentPositionMs && currentPositionMs != 0) {
                        if (this.skipNextCheck) {
                            this.skipNextCheck = false;
                        } else {
                            if (this.duration == 0) {
                                try {
                                    if (TVKMediaPlayerConfig.PlayerConfig.vinfo_duration_enable.getValue().booleanValue()) {
                                        this.duration = (int) this.cgiDurationMs;
                                    } else {
                                        this.duration = this.mediaPlayer.getDuration();
                                    }
                                } catch (Exception e) {
                                    Logger.printException(TAG, e);
                                }
                            }
                            // At the end of the media the position equals the duration, which is
                            // not treated as a stall.
                            if (this.duration != currentPositionMs) {
                                this.buffering = true;
                                notifyCallback(21, 0, 0, null);
                                startCheckBufferTimer();
                            }
                        }
                    } else {
                        this.lastCheckPosition = currentPositionMs;
                    }
                } else {
                    Logger.w(TAG, "checkBuffing(): We find a unproceeded status " + this.state);
                }
            }
        }
    }

    @Override
    public long getPlayerBufferLenMs() {
        return ((getDurationMs() * ((long) getBufferPercent())) / 100) - getCurrentPositionMs();
    }

    @Override
    public long getPlayerBufferedDataSize() {
        return 0;
    }

    @Override
    public int getPlayingSliceNO() {
        return 0;
    }

    @Override
    public int getLastErrNO() {
        return 0;
    }

    @Override
    public void forcedToSoftwareDecoder() {
    }

    @Override
    public void forcedToHardareDecoder() {
    }

    @Override
    public void setMonetProcess(MonetProcess monetProcess) {
    }

    @Override
    public void setExtraParameters(int key, int value) {
        setExtraParameters(key, value, 0, 0);
    }

    @Override
    public void setExtraParameters(int key, int value, long param1, long param2) {
        if (44 == key) {
            try {
                Logger.i(TAG, "setExtraParameters() PLAYER_BASE_KEY_BUFFER_TIMEOUT: " + param1);
                // The manager passes the timeout in milliseconds.
                this.bufferTimeoutMs = param1;
                this.statusTimeoutMs = param1;
            } catch (Exception e) {
                Logger.i(TAG, "setExtraParameters() PLAYER_BASE_KEY_BUFFER_TIMEOUT, exception");
            }
        } else if (3 == key) {
            if (value == 1 || value == 2) {
                this.sendCompletionEvent = true;
            } else {
                this.sendCompletionEvent = false;
            }
        } else if (46 == key) {
            Logger.i(TAG, "setExtraParameters() PLAYER_BASE_KEY_PREPARING_TIMEOUT: " + value);
            this.preparingTimeoutMs = value;
        }
    }

    @Override
    public void setExtraParameters(int key, String key_skipad, String value_skipad, String key_needslice, String value_needslice) {
    }

    @Override
    public void setNextDataSource(String uri1) {
    }

    @Override
    public int getBufferPercent() {
        return this.bufferPercent;
    }

    /**
     * Shared teardown for stop, error and end reports. The state becomes STOPPED first so that
     * late listener callbacks are ignored. The player is released, proxy tasks and every timer are
     * cancelled, the code in msg is reported, and the handler thread and handler are dropped, so
     * nothing runs until the next open.
     */
    private void handleResetAndRelease(Message msg) {
        this.state = PlayerState.STOPPED;
        Logger.i(TAG, "handleResetAndRelease()");
        int i = 0;
        if (!(msg == null || msg.obj == null)) {
            i = ((Integer) msg.obj).intValue();
            Logger.i(TAG, "msg.obj = " + i);
        }
        if (this.mediaPlayer != null) {
            try {
                // On four specific device models, the listeners are detached and a private handler
                // of the player is emptied by reflection before stopping.
                if ("N1W".equalsIgnoreCase(Build.MODEL) || "X909T".equalsIgnoreCase(Build.MODEL) || "X909".equalsIgnoreCase(Build.MODEL) || "N1T".equalsIgnoreCase(Build.MODEL)) {
                    this.mediaPlayer.setOnPreparedListener(null);
                    this.mediaPlayer.setOnCompletionListener(null);
                    this.mediaPlayer.setOnErrorListener(null);
                    this.mediaPlayer.setOnInfoListener(null);
                    this.mediaPlayer.setOnBufferingUpdateListener(null);
                    this.mediaPlayer.setOnSeekCompleteListener(null);
                    this.mediaPlayer.setOnVideoSizeChangedListener(null);
                    ((Handler) this.mediaPlayer.getClass().getDeclaredField("mA2dpHandler").get(this.mediaPlayer)).removeCallbacksAndMessages(null);
                }
                // MediaPlayer.stop runs only with no code, for code 0, or for the stall,
                // prepare-timeout and no-data codes 113009, 113001 and 113002; other error codes
                // go straight to release.
                if (msg == null || msg.obj == null || i == 0 || 113009 == i || 113001 == i || 113002 == i) {
                    this.mediaPlayer.stop();
                }
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    Logger.w(TAG, "exception = " + e.toString());
                }
                Logger.i(TAG, "release before");
                this.mediaPlayer.release();
                Logger.i(TAG, "release, after");
            } catch (Exception e2) {
                Logger.w(TAG, "exception = " + e2.toString());
            }
            // mediaPlayer is null from here on, until an open or reopen creates a new instance.
            // Methods that reach it without a null check rely on that.
            this.mediaPlayer = null;
        }
        releaseProxyTasks();
        this.statusCheckCount = 0;
        cancelStatusCheck();
        cancelPrepareTimeout();
        destroyCheckBufferTimer();
        stopPositionTimer();
        stopCheckBufferTimerByInfo();
        Logger.i(TAG, "callback is" + (this.playerCallback == null));
        // The code is sent as the event id and again as arg2, with msg.arg1 (a position) as arg1
        // and the state ordinal boxed as the object. Example: a stall posts onEvent(113009, 45000,
        // 113009, ordinal).
        if (msg != null && msg.obj != null) {
            notifyCallback(((Integer) msg.obj).intValue(), msg.arg1, ((Integer) msg.obj).intValue(), Integer.valueOf(msg.arg2));
        }
        // From here on, every post is dropped by the null checks until openPlayerByURL creates a
        // new handler.
        if (this.handlerThread != null) {
            ThreadManager.getInstance().releaseHandlerThread(this.handlerThread, this.eventHandler);
            this.handlerThread = null;
        }
        if (this.eventHandler != null) {
            this.eventHandler.removeCallbacksAndMessages(null);
            this.eventHandler = null;
        }
        this.surfaceUpdating = false;
        this.startWhenSurfaceReady = false;
        if (this.renderView != null) {
            this.renderView.removeSurfaceCallBack(this.surfaceCallback);
        }
    }

    /**
     * Reads MediaPlayer's position in playing, paused, seeking or stopping states and accepts it
     * only between 0 and the duration; anything else keeps the previous sample. While PREPARED it
     * reports startPosition. Example: with duration 600000 a reading of 700000 keeps the old
     * value; with a duration of 0 only 0 is accepted.
     */
    private long getSystemPosition() {
        if (this.mediaPlayer != null && this.state != PlayerState.IDLE && this.state != PlayerState.INITIALIZED && this.state != PlayerState.PREPARING && this.state != PlayerState.STOPPED) {
            if (this.state == PlayerState.PREPARED) {
                return (long) this.startPosition;
            }
            try {
                int systemPosition = this.mediaPlayer.getCurrentPosition();
                if (systemPosition >= 0 && ((long) systemPosition) <= getDurationMs()) {
                    this.currentPosition = systemPosition;
                }
            } catch (Exception e) {
                Logger.i(TAG, "TVKSystemMediaPlayer.getSystemCurrentPosition =" + e.toString());
            }
        }
        return (long) this.currentPosition;
    }

    @Override
    public boolean setOutputMute(boolean isMute) {
        if (this.mediaPlayer == null) {
            Logger.i(TAG, "setOutputMute, player is null");
            this.outputMuted = isMute;
            return false;
        }
        try {
            if (isMute) {
                this.mediaPlayer.setVolume(0.0f, 0.0f);
                this.outputMuted = true;
                Logger.i(TAG, "setOutputMute, true");
            } else {
                this.mediaPlayer.setVolume(this.audioGain, this.audioGain);
                this.outputMuted = false;
                Logger.i(TAG, "setOutputMute, false, mAudioGain: " + this.audioGain);
            }
            return true;
        } catch (Exception e) {
            Logger.i(TAG, "setOutputMute, Exception: " + e.toString());
            return false;
        }
    }

    @Override
    public void setAudioGainRatio(float gain) {
        this.audioGain = gain;
        try {
            if (this.mediaPlayer != null) {
                this.mediaPlayer.setVolume(this.audioGain, this.audioGain);
            }
        } catch (IllegalStateException e) {
            Logger.i(TAG, "setAudioGainRatio ex : " + e.toString());
        }
    }

    @Override
    public void setLoopback(boolean isLoopback, long loopbackStartMs, long loopbackEndMs) {
        Logger.i(TAG, "setLoopback : " + isLoopback);
        if (this.mediaPlayer != null && this.looping != isLoopback) {
            this.looping = isLoopback;
            this.mediaPlayer.setLooping(this.looping);
        }
    }

    @Override
    public void setSeekToStartTimeAndLoopBack(boolean isSeekToStartTime, long startTimeMs, long endTimeMs) {
        Logger.i(TAG, "setLoopback : " + isSeekToStartTime);
        if (this.mediaPlayer != null && this.looping != isSeekToStartTime) {
            this.looping = isSeekToStartTime;
            this.mediaPlayer.setLooping(this.looping);
        }
    }

    @Override
    public boolean isOutputMute() {
        return this.outputMuted;
    }

    /**
     * Position-based buffering detection is used only if configured and none of these hold:
     * completion events are enabled, the duration is unknown while playing, paused or seeking, or
     * the platform id equals a fixed value. When it is off, the platform's buffering info events
     * drive buffering instead.
     */
    private boolean isCheckBufferByPosition() {
        if (this.sendCompletionEvent || ((this.duration <= 0 && (this.state == PlayerState.STARTED || this.state == PlayerState.PAUSED || this.state == PlayerState.PAUSED_SEEKING || this.state == PlayerState.STARTED_SEEKING)) || BaseInfo.getPlatform().equalsIgnoreCase("210603"))) {
            return false;
        }
        return TVKMediaPlayerConfig.PlayerConfig.check_buffer_by_position.getValue().booleanValue();
    }

    @Override
    public String getStreamDumpInfo() {
        return "";
    }

    @Override
    public void setCgiDurationMs(long durationMs) {
        this.cgiDurationMs = durationMs;
    }

    @Override
    public void setCgiVideoHW(int width, int height) {
        this.cgiWidth = width;
        this.cgiHeight = height;
    }

    // Wraps MediaPlayer's internal event handler so that exceptions thrown there are logged instead of crashing.
    private static class HookCallback implements Handler.Callback {
        private Handler handler;

        HookCallback(Handler handler) {
            this.handler = handler;
        }

        /**
         * Returning true from the Callback stops Handler.dispatchMessage from calling
         * handleMessage a second time, so each message is handled once, inside the try.
         */
        @Override
        public boolean handleMessage(Message msg) {
            try {
                this.handler.handleMessage(msg);
                return true;
            } catch (Exception e) {
                Logger.e(SystemMediaPlayer.TAG, "mediaPlayerExceptionHook, HookCallback, " + Log.getStackTraceString(e));
                return true;
            }
        }
    }

    /**
     * Info-based counterpart of the stall timer. If buffering is still open and the player is not
     * paused after bufferTimeoutMs, code 113014 is posted with the smoothed position and the
     * STARTED ordinal. A pending timer is not replaced; the buffering-end info cancels it.
     */
    private void startCheckBufferTimerByInfo() {
        synchronized (this.startCheckLock) {
            if (this.startBufferFuture == null) {
                this.startBufferFuture = MessageUtils.getScheduledExecutor().schedule(new Runnable() {
                    @Override
                    public void run() {
                        if (SystemMediaPlayer.this.state != PlayerState.PAUSED && SystemMediaPlayer.this.buffering) {
                            Logger.e(SystemMediaPlayer.TAG, "startCheckBufferTimerByInfo, buffer last too long");
                            if (SystemMediaPlayer.this.eventHandler != null) {
                                MessageUtils.sendMessage(SystemMediaPlayer.this.eventHandler, 6, (int) SystemMediaPlayer.this.position, PlayerState.STARTED.ordinal(), Integer.valueOf(113014));
                            }
                        }
                    }
                }, this.bufferTimeoutMs, TimeUnit.MILLISECONDS);
            }
        }
    }

    private synchronized void stopCheckBufferTimerByInfo() {
        synchronized (this.startCheckLock) {
            if (this.startBufferFuture != null) {
                this.startBufferFuture.cancel(true);
                this.startBufferFuture = null;
            }
        }
    }

    @Override
    public void setPlayerCallBack(ITVKPlayerBase.IPlayerBaseCallBack callback) {
        this.playerCallback = callback;
    }

    @Override
    public void setAVFrameOutCallBack(ITVKPlayerBase.IAVFrameOutCallBack callback) {
    }

    @Override
    public void setIOReaderCallBack(ITVKPlayerBase.IIOReaderCallBack callback) {
    }

    @Override
    public void setVideoCaptureCallBack(ITVKPlayerBase.IVideoCaptureCallBack callback) {
        this.captureCallback = callback;
    }

    @Override
    public void setHttpHeader(Map<String, String> headers) {
        this.httpHeaders = headers;
    }

    @Override
    public void setVideoFrameOutput(ITVKPlayerBase.PLAYER_AVFRAME_TYPE type) {
    }

    @Override
    public void setAudioPcmOutput(ITVKPlayerBase.PLAYER_AVFRAME_TYPE type) {
    }

    @Override
    public String getHlsTagInfo(String strKey) {
        return "";
    }

    @Override
    public void switchDefForURL(String strUrl, String[] strFootUrl) {
    }

    @Override
    public long getOpenFileTimeMs() {
        return 0;
    }

    @Override
    public void setDrmInfo(String key, String value) {
    }

    @Override
    public void setHeadPhonePlug(int isPaused, boolean value) {
    }

    @Override
    public void setConfigMap(String key, String value) {
    }

    @Override
    public int getPlayerBufferingPayload() {
        return 0;
    }

    @Override
    public int captureImageInTime(String savePicFilePath, int requestId, int quality, int threshold, int captureImageCount, int captureImageType, long timeOut) {
        if (Build.VERSION.SDK_INT < 14 || this.renderView == null || this.renderView.getCurrentDisplayView() == null || !(this.renderView.getCurrentDisplayView() instanceof TextureView)) {
            return SurfaceCapturer.getInstance(this.context).captureImage(this.captureListener, null, savePicFilePath, requestId, getCurrentPositionMs(), quality, threshold, captureImageCount);
        }
        Logger.i(TAG, "CaptureImageWithPosition, get textureview bitmap ");
        return ImageCapturer.getInstance(this.context).captureImage(this.captureListener, this.renderView.getCurrentDisplayView(), savePicFilePath, requestId, getCurrentPositionMs(), quality, threshold, captureImageCount);
    }

    @Override
    public int setPlaySpeedRatio(float speed) {
        if (Build.VERSION.SDK_INT < 23) {
            Logger.i(TAG, "os version is too low: " + Build.VERSION.SDK_INT);
            return -1;
        }
        Logger.i(TAG, "setPlaySpeedRatio play speed:" + speed);
        this.playSpeed = speed;
        if (this.eventHandler != null) {
            MessageUtils.sendMessage(this.eventHandler, 9, 0, 0, Float.valueOf(speed));
        }
        return 0;
    }

    @Override
    public void setStartAndEndPosition(long startPositionMs, long endPosition) {
        Pair<Long, Long> pairStartEndPos = new Pair<>(Long.valueOf(startPositionMs), Long.valueOf(endPosition));
        if (this.eventHandler != null) {
            MessageUtils.sendMessage(this.eventHandler, 10, 0, 0, pairStartEndPos);
        } else {
            this.skipEndMs = endPosition;
        }
    }

    /**
     * Stores the end value narrowed to int and, outside the idle, preparing and stopping states,
     * sends event 1 when the player's position is already past it. Example: skipEndMs 30000 with
     * the player at 45000 sends event 1.
     */
    private void handleStartEndPosition(Pair<Long, Long> poses) {
        this.skipEndMs = (int) poses.second.longValue();
        if (this.state != PlayerState.IDLE && this.state != PlayerState.INITIALIZED && this.state != PlayerState.STOPPING && this.state != PlayerState.STOPPED && this.state != PlayerState.PREPARING) {
            if (this.mediaPlayer != null && this.mediaPlayer.getCurrentPosition() > this.skipEndMs) {
                notifyCallback(1, 0, 0, null);
            }
        } else {
            Logger.w(TAG, "handleStartEndPosEvent, state error:" + this.state);
        }
    }

    @TargetApi(23)
    private void handlePlaySpeed(float speed) {
        if (this.state == PlayerState.STOPPED || this.state == PlayerState.STOPPING || this.state == PlayerState.PAUSED || this.state == PlayerState.PAUSED_SEEKING || this.state == PlayerState.IDLE || this.state == PlayerState.INITIALIZED) {
            Logger.w(TAG, "handlePlaySpeed, state error:" + this.state);
            this.playSpeed = speed;
            return;
        }
        Logger.i(TAG, "handlePlaySpeed play speed:" + speed);
        if (Build.VERSION.SDK_INT < 23) {
            Logger.e(TAG, "os version is too low: " + Build.VERSION.SDK_INT);
        } else {
            try {
                PlaybackParams playbackParams = this.mediaPlayer.getPlaybackParams();
                if (playbackParams.getSpeed() != speed) {
                    playbackParams.setSpeed(speed);
                    this.mediaPlayer.setPlaybackParams(playbackParams);
                }
            } catch (Exception e) {
                Logger.printException(TAG, e);
            }
        }
    }

    @Override
    public int updateDataProperty(String key) {
        return 0;
    }

    /**
     * Exceptions and errors thrown by the callback are logged, so the listener, timer or handler
     * thread calling this keeps going.
     */
    private void notifyCallback(int nMsgID, int arg1, int arg2, Object objMsgInfo) {
        ITVKPlayerBase.IPlayerBaseCallBack callback = this.playerCallback;
        if (callback != null) {
            try {
                callback.onEvent(nMsgID, arg1, arg2, objMsgInfo);
            } catch (Throwable t2) {
                Logger.printException(TAG, t2);
            }
        }
    }

    /**
     * Proxy state for one audio track: the track's audio URL, the proxy task id (-1 once stopped)
     * and the proxy play URL, which is null until a task succeeds.
     */
    private static class ProxyTrackInfo {
        String sourceUrl;

        ProxyTrackInfo() {
        }

        int taskId;
        String proxyUrl;
    }

    @Override
    public void switchAudioTrackForURL(String audioTrackId, String audioURL) {
        String playUrl;
        if ((TextUtils.isEmpty(this.currentAudioTrack) && TextUtils.isEmpty(audioTrackId)) || (!TextUtils.isEmpty(this.currentAudioTrack) && this.currentAudioTrack.equals(audioTrackId))) {
            Logger.i(TAG, "switchAudioTrackForURL ,current audio track is same : " + this.currentAudioTrack);
        } else if (!TextUtils.isEmpty(audioTrackId) && TextUtils.isEmpty(audioURL)) {
            Logger.e(TAG, "switchAudioTrackForURL , audioUrl is null! ");
        } else {
            this.currentAudioTrack = audioTrackId;
            addAudioTrack(audioTrackId, audioURL);
            if (this.state == PlayerState.IDLE) {
                Logger.i(TAG, "switchAudioTrackForURL ,player state is error : " + this.state);
                return;
            }
            Logger.i(TAG, "switchAudioTrackForURL, state: " + this.state + ", switch to track:" + audioTrackId);
            if (!TextUtils.isEmpty(audioTrackId)) {
                playUrl = this.audioTrackInfos.get(audioTrackId).proxyUrl;
            } else {
                playUrl = this.originalUrl;
            }
            if (TextUtils.isEmpty(playUrl)) {
                Logger.i(TAG, "switchAudioTrackForURL , playUrl is null ");
                if (!TextUtils.isEmpty(audioTrackId) && this.proxyManager != null) {
                    int errorCode = this.proxyManager.getErrorCode(this.audioTrackInfos.get(audioTrackId).taskId);
                    if (this.eventHandler != null) {
                        Message obtain = Message.obtain(this.eventHandler);
                        obtain.what = 6;
                        obtain.arg1 = (int) getCurrentPositionMs();
                        obtain.arg2 = errorCode;
                        obtain.obj = 113017;
                        obtain.sendToTarget();
                    }
                }
            } else if (this.mediaPlayer != null) {
                long currentPositionMs = getCurrentPositionMs();
                notifyCallback(21, (int) currentPositionMs, 0, null);
                this.stateBeforeSwitch = this.state;
                stopForSwitchAudioTrack();
                this.restartAfterSwitch = true;
                reopenPlayer(playUrl, currentPositionMs);
            }
        }
    }

    /**
     * Starts a proxy task that pairs the source as video (media type 0) with the track's URL as
     * audio (type 1), and stores the task id and play URL in the track info. A task id of -1 or
     * less leaves proxyUrl null. An empty source or a null track does nothing.
     */
    private void requestProxyUrl(String sourceUrl, ProxyTrackInfo trackInfo) {
        if (!TextUtils.isEmpty(sourceUrl) && trackInfo != null) {
            String proxyUrl = null;
            if (this.proxyManager == null) {
                this.proxyManager = ProxyManager.getInstance();
            }
            TVKProxyMediaInfo video = new TVKProxyMediaInfo();
            video.mUrl = sourceUrl;
            video.mMediaType = 0;
            TVKProxyMediaInfo audio = new TVKProxyMediaInfo();
            audio.mUrl = trackInfo.sourceUrl;
            audio.mMediaType = 1;
            TVKProxyTaskParams taskParams = new TVKProxyTaskParams();
            taskParams.mMediaInfos = new TVKProxyMediaInfo[]{video, audio};
            taskParams.mProxyTaskType = 0;
            int taskId = this.proxyManager.startTask(taskParams);
            if (taskId > -1) {
                proxyUrl = this.proxyManager.getPlayUrl(taskId);
            }
            trackInfo.taskId = taskId;
            trackInfo.proxyUrl = proxyUrl;
            Logger.i(TAG, "getProxyUrl , taskId: " + taskId + ", proxy url: " + proxyUrl);
        }
    }

    /**
     * Teardown for an audio switch. Unlike handleStop, it keeps the handler thread, the handler
     * and the proxy tasks and sends no event, because reopenPlayer needs the handler and the proxy
     * URL.
     */
    private void stopForSwitchAudioTrack() {
        if (this.state == PlayerState.STOPPED) {
            Logger.w(TAG, "Stop:error state: " + this.state);
        }
        this.state = PlayerState.STOPPED;
        try {
            Logger.i(TAG, "stopForSwitchDolbyAudio()");
            stopAndRelease();
        } catch (Exception e) {
            Logger.e(TAG, "stop_Async exception: ");
        }
    }

    /**
     * Like the release part of handleResetAndRelease, but it always stops before releasing and
     * leaves the proxies and the handler thread alone.
     */
    private void stopAndRelease() {
        if (this.mediaPlayer != null) {
            try {
                if ("N1W".equalsIgnoreCase(Build.MODEL) || "X909T".equalsIgnoreCase(Build.MODEL) || "X909".equalsIgnoreCase(Build.MODEL) || "N1T".equalsIgnoreCase(Build.MODEL)) {
                    this.mediaPlayer.setOnPreparedListener(null);
                    this.mediaPlayer.setOnCompletionListener(null);
                    this.mediaPlayer.setOnErrorListener(null);
                    this.mediaPlayer.setOnInfoListener(null);
                    this.mediaPlayer.setOnBufferingUpdateListener(null);
                    this.mediaPlayer.setOnSeekCompleteListener(null);
                    this.mediaPlayer.setOnVideoSizeChangedListener(null);
                    ((Handler) this.mediaPlayer.getClass().getDeclaredField("mA2dpHandler").get(this.mediaPlayer)).removeCallbacksAndMessages(null);
                }
                this.mediaPlayer.stop();
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    Logger.w(TAG, "exception = " + e.toString());
                }
                Logger.i(TAG, "release before");
                this.mediaPlayer.release();
                Logger.i(TAG, "release, after");
            } catch (Exception e2) {
                Logger.w(TAG, "exception = " + e2.toString());
            }
            this.mediaPlayer = null;
        }
        this.statusCheckCount = 0;
        cancelStatusCheck();
        cancelPrepareTimeout();
        destroyCheckBufferTimer();
        stopPositionTimer();
        stopCheckBufferTimerByInfo();
    }

    /**
     * Resets to IDLE with a new player and reopens at the given position; openPlayerByURL reuses
     * the existing handler thread. An exception there becomes code 113000 with the position and
     * the state saved before the switch.
     */
    private void reopenPlayer(String playUrl, long now) {
        this.state = PlayerState.IDLE;
        this.mediaPlayer = new HookMediaPlayer();
        try {
            Logger.i(TAG, "reopen systemplayer, position: " + now);
            openPlayerByURL(playUrl, null, now, this.skipEndMs);
        } catch (Exception e) {
            Logger.i(TAG, "OnError," + e.toString());
            if (this.eventHandler != null) {
                Message obtain = Message.obtain(this.eventHandler);
                obtain.what = 6;
                obtain.arg1 = (int) now;
                obtain.arg2 = this.stateBeforeSwitch.ordinal();
                obtain.obj = 113000;
                obtain.sendToTarget();
            }
        }
    }

    /**
     * Stops each live task, then empties the map, so a later open finds the selected track gone
     * and plays the source URL. When no proxy was ever created, the map is left as it is.
     */
    private void releaseProxyTasks() {
        if (this.proxyManager != null && this.audioTrackInfos.size() > 0) {
            for (Map.Entry<String, ProxyTrackInfo> trackInfo : this.audioTrackInfos.entrySet()) {
                ProxyTrackInfo audio = trackInfo.getValue();
                if (audio != null && audio.taskId > -1) {
                    this.proxyManager.stopTask(audio.taskId);
                    audio.taskId = -1;
                    audio.proxyUrl = null;
                }
            }
            this.audioTrackInfos.clear();
        }
    }

    /**
     * Registers a track only once, and a track id already present keeps its first URL. The proxy
     * is requested right away when a source URL is known from an earlier open, and otherwise on
     * the next open. An empty id or URL registers nothing.
     */
    private void addAudioTrack(String trackInfo, String audioUrl) {
        if (!TextUtils.isEmpty(trackInfo) && !TextUtils.isEmpty(audioUrl) && !this.audioTrackInfos.containsKey(trackInfo)) {
            ProxyTrackInfo track = new ProxyTrackInfo();
            track.sourceUrl = audioUrl;
            if (!TextUtils.isEmpty(this.originalUrl)) {
                requestProxyUrl(this.originalUrl, track);
            }
            this.audioTrackInfos.put(trackInfo, track);
        }
    }
}
