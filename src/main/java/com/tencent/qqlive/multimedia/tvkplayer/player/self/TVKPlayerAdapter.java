/*
 * Adapts a native media player wrapper to the ITVKPlayerBase interface and runs its life cycle as
 * a state machine held in playerState. Settings such as extra parameters, speed, mute, loop range,
 * headers, DRM info and audio tracks are kept in fields and replayed into a fresh native player
 * each time openPlayerByURL runs. Native callbacks arrive on mNativeCallback. onEvent hops onto
 * EventHandler, which runs on a private HandlerThread, updates state and turns native event ids
 * into outward event codes through notifyEvent. Video goes either straight to a Surface built from
 * the RenderSurface or through a MonetProcess that supplies its own surface. reset tears down the
 * native player, thread, DRM session and per-playback fields after a stop, a completion or any
 * fatal error.
 */
package com.tencent.qqlive.multimedia.tvkplayer.player.self;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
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
import com.tencent.qqlive.multimedia.tvkcommon.utils.CpuUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ThreadManager;
import com.tencent.qqlive.multimedia.tvkmonet.process.MonetProcess;
import com.tencent.qqlive.multimedia.tvkmonet.process.RenderCallback;
import com.tencent.qqlive.multimedia.tvkplayer.drm.DrmController;
import com.tencent.qqlive.multimedia.tvkplayer.drm.DrmFactory;
import com.tencent.qqlive.multimedia.tvkplayer.drm.drm.UnsupportedDrmException;
import com.tencent.qqlive.multimedia.tvkplayer.imagecapture.ImageCapturer;
import com.tencent.qqlive.multimedia.tvkplayer.imagecapture.callback.CaptureCallback;
import com.tencent.qqlive.multimedia.tvkplayer.logic.AudioCapabilities;
import com.tencent.qqlive.multimedia.tvkplayer.logic.AudioCapabilityLogic;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.player.RenderSurface;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.capability.CodecCapability;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative.ITVKPlayerNativeCallBack;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative.TVKPlayerNativeWrapper;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative.TVKVideoFrameParams;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The state moves in a cycle. openPlayerByURL sets 10002, native event 0 sets 10003, startPlayback
 * sets 10004 and pause sets 10005. stop and stopAsync set 10006, doStop and the error or
 * completion events set 10007, and reset always ends at 10001. Only 10001 and 10007 allow a new
 * open.
 */
public class TVKPlayerAdapter implements ITVKPlayerBase
{
    /**
     * openPlayerByURL appends "_<playerId>[TVKPlayerAdapter.java]" to this tag once the native id
     * is known, so log lines carry the native instance id; reset leaves the tag as it is.
     */
    private String                      logTag                                   = "MediaPlayerMgr[TVKPlayerAdapter]";
    /** Global context */
    private Context                     context;
    /** Sub-thread Handler */
    private EventHandler                eventHandler;
    /** Looper thread */
    private HandlerThread               handlerThread                            = null;
    /** Remote video surface */
    private Surface                     videoSurface                             = null;
    /** Native player ID */
    private int                         playerId                                 = 0;
    /** Native player instance */
    private TVKPlayerNativeWrapper      nativePlayer                             = null;
    /**
     * Current playback state: 10001 idle, 10002 preparing, 10003 prepared, 10004 started, 10005 paused,
     * 10006 stopping, 10007 stopped
     */
    private int                         playerState;
    /** Video frame callback object */
    private IAVFrameOutCallBack         avFrameOutCallBack;
    /** IO reader callback */
    private IIOReaderCallBack           ioReaderCallBack;
    /** Player callback object */
    private IPlayerBaseCallBack         playerCallBack;
    /** Video capture callback */
    private IVideoCaptureCallBack       videoCaptureCallBack;
    /** HTTP headers */
    private Map<String, String>         httpHeaders                              = null;
    /** Mute */
    private boolean                     outputMute                               = false;
    /** Audio gain */
    private float                       audioVolumeGain                          = 1.0f;
    /** Playback rate */
    private float                       playSpeedRatio                           = 1.0f;
    /** Loop playback */
    private boolean                     loopbackEnabled                          = false;
    /** Loop start position */
    private long                        loopStartPosition                        = 0;
    /** Loop end position */
    private long                        loopEndPosition                          = 0;
    /** Forced decoder mode: 0 none, 1 software, 2 hardware */
    private int                         forcedDecoderMode                        = 0;
    /** Player description type */
    private int                         playerDescriptionType                    = 2;
    /** Video frame output format */
    private PLAYER_AVFRAME_TYPE         videoFrameType                           = PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_NONE;
    /** PCM output format */
    private PLAYER_AVFRAME_TYPE         pcmOutputType                            = PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_NONE;
    /** Video duration */
    private long                        durationMs                               = -1;
    /** Current position */
    private long                        lastPositionMs                           = -1;
    /** Video width */
    private int                         videoWidth                               = 0;
    /** Video height */
    private int                         videoHeight                              = 0;
    /** Video rotation angle */
    private int                         videoRotation                            = -1;
    /** Codec format */
    private int                         codecFormat                              = -1;
    /** Hardware decode parameters */
    private int                         mediaCodecParam1                         = 0;
    /**
     * All six values come from onMediaCodecFormatChange in the native callback. They are kept so
     * that setMonetProcess can replay them into a process attached after the format change has
     * already been reported.
     */
    private int                         mediaCodecParam2                         = 0;
    private int                         mediaCodecParam3                         = 0;
    private int                         mediaCodecParam4                         = 0;
    private int                         mediaCodecParam5                         = 0;
    private int                         mediaCodecParam6                         = 0;
    /** Whether surface rotation is needed */
    private boolean                     surfaceRotationNeeded                    = false;
    /** Whether surface has been rotated */
    private boolean                     surfaceRotated                           = false;
    /** Whether offline playback */
    private boolean                     offlinePlayback                          = false;
    /** onReady callback successful */
    private boolean                     readyNotified                            = false;

    /** Records whether to start playback after Surface Ready */
    private boolean                     startWhenSurfaceReady                    = false;
    /** Records whether surface update is pending */
    private boolean                     updateViewPending                        = false;
    /** Prepared timeout */
    private int                         preparedTimeout                          = -1;

    /** RenderSurface object */
    private RenderSurface               renderView                               = null;
    /** Monet proc */
    private MonetProcess                monetProcess                             = null;
    /** Currently switching audio track key */
    private String                      currentAudioTrackUrl                     = null;
    /** Info of all added audio tracks */
    private Map<String, AudioTrackInfo> audioTracks                              = new HashMap<String, AudioTrackInfo>();

    /** Parameter list */
    private SparseArray<ExtraParam>     extraParams;

    /**
     * stopLock guards stopRequested and stopDone. stopRequested lets stopWithTimeout act once
     * until reset clears it, and stopDone is set by the stop task before it notifies the waiting
     * caller.
     */
    private final Object                stopLock                                 = new Object();
    private boolean                     stopDone                                 = false;
    private boolean                     stopRequested                            = false;

    /**
     * These ids share the EventHandler switch with the ids sent by the native layer, so any new
     * value must not match a native event id. 61 and 63 are posted by this class as delayed
     * timeout messages.
     */
    private static final int            EV_PLAYER_DECODER_FAIL_OPEN              = 60;
    private static final int            EV_TVKPLAYER_BUFFERING_TIMEOUT           = 61;
    private static final int            EV_TVKPLAYER_EXCHANGE_CLOCK_BIG_JUMP     = 62;
    private static final int            EV_TVKPLAYER_PREPARED_TIMEOUT            = 63;
    private static final int            EV_RENDER_INIT_FAIL                      = 64;
    /**
     * Native event 40 carries the DRM payload bytes. 74565 and 74566 are posted back onto the
     * handler by the DrmController listener set up in prepareDrm.
     */
    private static final int            EV_PLAYER_MEDIA_DRM_GET_TOKEN_AND_URL    = 40;
    private static final int            EV_PLAYER_MEDIA_DRM_TOKEN_APPLIED        = 74565;
    private static final int            EV_PLAYER_MEDIA_DRM_TOKEN_FAILED         = 74566;

    /**
     * Outward error code reported, together with the UTF-8 payload, when event 62 arrives on the
     * handler.
     */
    private static final int            TVKCOMMON_ERR_SELF_PLAYER_SYS_CLOCK_FAIL = 112161;

    /**
     * drmToken and drmServerUrl come from setDrmInfo. A non-empty drmToken changes several steps:
     * no surface is set before prepare, audio parameter 55 is forced, forcedDecoderMode becomes 2,
     * and the prepared event waits until drmState is 1.
     */
    private MediaCrypto                 mediaCrypto;
    private DrmController               drmSession;
    private String                      drmToken;
    private String                      drmServerUrl;
    /** DRM scheme type: 1 Widevine, 2 ChinaDRM */
    private int                         drmSchemeType                            = 0;
    /** DRM license state: 0 pending, 1 ready, -1 failed */
    private int                         drmState                                 = 0;
    /**
     * Receives calls from the native wrapper. onEvent only posts to eventHandler, so state changes
     * happen on the handler thread. The frame, IO, capture and decode-capability methods run
     * directly on whichever thread the wrapper calls them from.
     */
    ITVKPlayerNativeCallBack mNativeCallback = new ITVKPlayerNativeCallBack()
    {
        @Override
        public void onEvent(int id, byte[] data, long param1, long param2)
        {
            // param1 and param2 are cut to int for Message.arg1 and arg2, and the byte payload
            // travels as msg.obj for handlers that decode it as UTF-8.
            Logger.info(logTag, "mNativeCallback, id: " + id + ", param1: " + param1 + ", param2: " + param2);
            MessageUtils.sendMessage(eventHandler, id, (int) param1, (int) param2, data);
        }

        @Override
        public void onVideoData_YUV(byte[] yArray, byte[] uArray, byte[] vArray, int format, int isMultiPlaneYUV,
                int width, int height, int degree, long timeStamp, int frameType)
        {
            if(avFrameOutCallBack != null)
            {
                // The argument order changes here: format moves after width and height, and degree
                // and frameType are not passed on.
                avFrameOutCallBack.onVideoYuvOutput(yArray, uArray, vArray, width, height, format, timeStamp);
            }
        }

        @Override
        public void onVideoData_RGB(byte[] pPixel, int width, int height, int format, int nDegree, long timeStamp)
        {
            if(avFrameOutCallBack != null)
            {
                // The rotation degree is dropped; only pixels, size, format and timestamp reach
                // the frame consumer.
                avFrameOutCallBack.onVideoOutput(pPixel, width, height, format, timeStamp);
            }
        }
        @Override
        public void onVideoData_multitrack(TVKVideoFrameParams[] params, long timestamp, int pts_interpolate_frame_num) {

        }

        @Override
        public void onAudioData_PCM(byte[] data, int nChannels, int nSampleRate, long timeStamp)
        {
            if(avFrameOutCallBack != null)
            {
                avFrameOutCallBack.onAudioOutput(data, nChannels, nSampleRate, timeStamp);
            }
        }

        @Override
        public void onSubtitleData(byte[] subtitlePacket, int timeOutMs, int isAutoDisplay, byte[] PlFontBuffer,
                int nFontSize)
        {

        }

        @Override
        public void onMediaCodecFormatChange(int codecformat, int param1, int param2, int param3, int param4, int param5,
                int param6)
        {
            // The values are stored before forwarding, so a MonetProcess set later still gets the
            // latest codec parameters through setMonetProcess.
            mediaCodecParam1 = param1;
            mediaCodecParam2 = param2;
            mediaCodecParam3 = param3;
            mediaCodecParam4 = param4;
            mediaCodecParam5 = param5;
            mediaCodecParam6 = param6;

            if(null != monetProcess)
            {
                monetProcess.setProcessParams(param1, param2, param3, param4, param5, param6);
            }
        }

        @Override
        public boolean allowAudioPassThrough(int codecId, int channelCount)
        {
            Logger.info(logTag, "allowAudioPassThrough, codecFormat:" + codecId + "， channel:" + channelCount);
            boolean ret = false;
            // Pass-through is considered only for codec id 7. It needs the capability object to
            // support that format, with channelCount no larger than its maximum. For example, with
            // 6 channels and a maximum of 8 it returns true and sends event 51; any other codec id
            // returns false at once.
            if(7 == codecId)
            {
                AudioCapabilities capabilities = audioCapabilityLogic != null ? audioCapabilityLogic.getCapabilities()
                        : null;
                if(null != capabilities)
                {
                    ret = capabilities.isFormatSupported(codecId)
                            && (channelCount <= capabilities.getMaxChannelCount());
                }
                Logger.info(logTag, "allowAudioPassThrough, ret:" + ret);
                if(ret)
                {
                    notifyEvent(51, 0, 0, null);
                }
            }
            return ret;
        }

        @Override
        public long decryptIOOpen(String fileName)
        {
            // Each decrypt IO hook returns -1 when no IIOReaderCallBack has been registered, and
            // otherwise returns whatever the reader returns.
            return ioReaderCallBack != null ? ioReaderCallBack.openFile(fileName) : -1;
        }

        @Override
        public long decryptIORead(String fileName, byte[] buffer, int size, long offset)
        {
            return ioReaderCallBack != null ? ioReaderCallBack.readFile(fileName, buffer, size, offset) : -1;
        }

        @Override
        public long decryptIOClose(String fileName)
        {
            return ioReaderCallBack != null ? ioReaderCallBack.closeFile(fileName) : -1;
        }

        @Override
        public void onCaptureSucceed(int id, long timeStamp, int width, int height, Bitmap bmp, int allDataSize)
        {
            if(videoCaptureCallBack != null)
            {
                videoCaptureCallBack.onCaptureSucceed(id, timeStamp, width, height, bmp, allDataSize);
            }
        }

        @Override
        public void onCaptureFailed(int id, int errCode)
        {
            if(videoCaptureCallBack != null)
            {
                videoCaptureCallBack.onCaptureFailed(id, errCode);
            }
        }

        /** decodecType 2: MediaCodec, 1: software decoder */
        @Override
        public boolean getDecodeCap(int decodecType, int codecID, int width, int height)
        {
            // on API 19, optionally force software decoding for small videos
            if( TVKMediaPlayerConfig.PlayerConfig.is19_480p_below_force_soft.getValue()
                    && Build.VERSION_CODES.KITKAT == Build.VERSION.SDK_INT && 0 != width && 0 != height
                    && ( width * height ) < 921600 )
            {
                // When the KitKat rule applies, a 854x480 stream gives 409920 pixels, below
                // 921600, so hardware is refused and software accepted. Any other decodecType
                // falls through to the normal checks below.
                if ( 2 == decodecType )
                {
                    return false;
                }
                else if ( 1 == decodecType )
                {
                    return true;
                }
            }
            
            // Hardware decoding needs API 16 or later, no forced software mode (forcedDecoderMode
            // 1) and the is_use_mediacodec config; failing any of these returns false.
            if(2 == decodecType)
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                        && 1 != forcedDecoderMode
                        && TVKMediaPlayerConfig.PlayerConfig.is_use_mediacodec.getValue())
                {
                    String Mime = null;
                    // Only codec ids 1, 3 and 6 map to a MIME type; any other id leaves Mime null
                    // and ends in false below.
                    switch(codecID)
                    {
                    case 1:
                        Mime = "video/avc";
                        break;

                    case 3:
                        Mime = "video/hevc";
                        break;

                    case 6:
                        Mime = "video/dolby-vision";
                        break;

                    default:
                        break;
                    }

                    // The disabled-decoder list is consulted only when a render view exists;
                    // without one the check goes straight to the MIME tests.
                    if(null != renderView && CodecCapability.isDecoderDisabled(context, Mime))
                    {
                        return false;
                    }
                    else
                    {
                        // The support check below uses the stored videoWidth and videoHeight
                        // rather than the width and height arguments; in prepared handling the two
                        // are the same values.
                        if(TextUtils.isEmpty(Mime))
                        {
                            return false;
                        }
                        else if(Mime.equalsIgnoreCase("video/dolby-vision"))
                        {
                            // Dolby Vision is accepted without any device support check.
                            return true;
                        }
                        else if(!TextUtils.isEmpty(Mime) && !CodecCapability.isDecoderSupported(Mime, true, videoWidth,
                                videoHeight))
                        {
                            Logger.warn(logTag, "This device is not support " + Mime + " " + videoWidth + "x"
                                    + videoHeight + " !");
                            return false;
                        }
                        else
                        {
                            return true;
                        }
                    }
                }
                else
                {
                    return false;
                }
            }
            else if(1 == decodecType)
            {
                // Software decoding is refused only when hardware was forced. Every codec other
                // than HEVC (3) is then accepted.
                if(2 == forcedDecoderMode)
                {
                    return false;
                }
                else
                {
                    if(3 == codecID)
                    {
                        // Offline playback, or either of two listed Build.MODEL values, accepts
                        // software HEVC at any resolution.
                        if(offlinePlayback || ( !TextUtils.isEmpty( Build.MODEL ) && ("PRO 7 Plus".equals(Build.MODEL) || "PRO 7-H".equals(Build.MODEL)) ))
                        {
                            return true;
                        }
                        else
                        {
                            // Otherwise the device's soft HEVC level must reach the level that
                            // CodecCapability derives from width and height; a lower device level
                            // refuses software HEVC.
                            int deviceLevel = CodecCapability.getSoftHevcLevel();
                            int requiredLevel = CodecCapability.getRequiredLevel(width, height);
                            if(deviceLevel < requiredLevel)
                            {
                                return false;
                            }
                        }
                    }

                    return true;
                }
            }

            // Reached only when decodecType is neither 1 nor 2.
            return false;
        }

    };

    /**
     * Registered on the RenderSurface by start or updateRenderSurface when its surface is not yet
     * ready; onSurfaceCreated then carries out the deferred work.
     */
    RenderSurface.RenderSurfaceCallback surfaceCallback = new RenderSurface.RenderSurfaceCallback()
    {
        @Override
        public void onSurfaceCreated(Object surface)
        {
            Logger.info(logTag, "onSurfaceCreated, mIsNeedStart: " + startWhenSurfaceReady + ", isNeedUpdateView: "
                    + updateViewPending);
            if(startWhenSurfaceReady)
            {

                // A pending view update runs before startPlayback so the decoder gets the new
                // surface; the reverse order would start with the old one.
                if(updateViewPending && nativePlayer != null)
                {
                    updateViewPending = false;
                    updateRenderView(renderView);
                }

                // The flag is cleared before starting, so a second surface creation does not start
                // again, and a failed start is only logged.
                startWhenSurfaceReady = false;
                try
                {
                    startPlayback();
                }
                catch(Exception e)
                {
                    Logger.warn(logTag, e.toString());
                }
            }
            else if(updateViewPending)
            {
                updateViewPending = false;
                if(nativePlayer != null)
                {
                    updateRenderView(renderView);
                }
            }
        }

        @Override
        public void onSurfaceChanged(Object surface)
        {

        }

        @Override
        public void onSurfaceDestroyed(Object surface)
        {

        }
    };

    /**
     * Used only for TextureView captures through ImageCapturer; it forwards results to the
     * registered IVideoCaptureCallBack and drops them if none is set.
     */
    CaptureCallback captureCallback = new CaptureCallback()
    {
        @Override
        public void onCaptureSucceed(int id, long positionMs, int width, int height, Bitmap bitBmp, long time)
        {
            Logger.info(logTag, "onCaptureSucceed , id: " + id + ", width: " + width + " height: " + height + ", times: "
                    + time);
            if(videoCaptureCallBack != null)
            {
                videoCaptureCallBack.onCaptureSucceed(id, positionMs, width, height, bitBmp, time);
            }
        }

        @Override
        public void onCaptureFailed(int id, int errCode)
        {
            Logger.error(logTag, "onCaptureFailed , id: " + id + ", errCode: " + errCode);
            if(videoCaptureCallBack != null)
            {
                videoCaptureCallBack.onCaptureFailed(id, errCode);
            }
        }
    };

    private RenderCallback monetCallback = new RenderCallback()
    {
        @Override
        public void onReady()
        {
            // Only a started or paused player gets the process surface here; in the prepared state
            // startPlayback does the same through initDecoder.
            if(playerState == 10004 || playerState == 10005)
            {
                monetProcess.setPlayer(renderView);
                updateProcessSurfaceToNative();
            }
        }
    };
    private AudioCapabilityLogic audioCapabilityLogic;

    /**
     * Audio track info
     */
    private static class AudioTrackInfo
    {
        /**
         * trackId -1 means the audio URL has not yet been added to the native player; trackUrl
         * holds the audio URL, while the map key is the track URL.
         */
        int    trackId  = -1;
        String trackUrl = "";
    }

    /**
     * MediaPlayer internal EventHandler, handles native layer callbacks
     */
    private class EventHandler extends Handler
    {
        /**
         * Bound to handlerThread's looper, so every native event and timeout message is handled on
         * that one thread and in order.
         */
        public EventHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Logger.info(logTag, "mNativeCallback, id: " + msg.what + ", param1: " + msg.arg1 + ", param2: " + msg.arg2);
            // Each case maps a native id to an outward code for notifyEvent; for example, native 2
            // (seek done) is reported as 1 and native 33 as 23.
            switch(msg.what)
            {
            case 0:
                Logger.info(logTag, "mNativeCallback handle EV_PLAYER_PREPARED, width: " + msg.arg1 + ", height: "
                        + msg.arg2);
                // A prepared event outside the preparing state, such as one arriving after a stop,
                // is ignored and does not touch the state.
                if(10002 != playerState)
                {
                    Logger.info(logTag, "mNativeCallback handle EV_PLAYER_PREPARED state error : " + playerState);
                    return;
                }
                playerState = 10003;
                videoWidth = msg.arg1;
                videoHeight = msg.arg2;
                try
                {
                    if(nativePlayer != null)
                    {
                        // Duration and codec format (parameter 9) are read once here. The cached
                        // durationMs then feeds getDurationMs, and codecFormat decides the
                        // HEVC-specific error paths.
                        durationMs = nativePlayer.getDuration();
                        codecFormat = (int) nativePlayer.getLongParam(9);
                    }
                }
                catch(Exception e)
                {
                    Logger.exception(logTag, e);
                }
                
                // When neither hardware nor software can decode, HEVC (3) reports 112108 and any
                // other codec 112105, each with the last position, and then the player stops.
                if ( !mNativeCallback.getDecodeCap( 2, codecFormat, videoWidth, videoHeight )
                        && !mNativeCallback.getDecodeCap( 1, codecFormat, videoWidth, videoHeight ) )
                {
                    if ( codecFormat == 3 )
                    {
                        Logger.error( logTag, "soft and hw not support position: " + lastPositionMs + "switch h264" );

                        notifyEvent( 112108, (int)lastPositionMs, 0, null );
                        try
                        {
                            doStop();
                        }
                        catch ( Exception e )
                        {
                            Logger.exception( logTag, e );
                        }
                    }
                    else
                    {
                        Logger.error( logTag, "soft and hw not support position: " + lastPositionMs );

                        notifyEvent( 112105, (int)lastPositionMs, 112105, null );
                        try
                        {
                            doStop();
                        }
                        catch ( Exception e )
                        {
                            Logger.exception( logTag, e );
                        }
                    }
                }
                else
                {
                    // The condition reduces to "no DRM token, or license ready". With a token
                    // whose license is still pending, event 2 is sent later from the
                    // EV_PLAYER_MEDIA_DRM_TOKEN_APPLIED case.
                    if((!TextUtils.isEmpty(drmToken) && drmState == 1) || TextUtils.isEmpty(drmToken))
                    {
                        notifyEvent(2, 0, 0, null);
                    }
                }
                
                // A prepared event, handled or not decodable, ends the prepared timeout armed by
                // openPlayerByURL.
                if(eventHandler != null && TVKMediaPlayerConfig.PlayerConfig.selfplayer_prepared_timeout_enable.getValue())
                {
                    eventHandler.removeMessages(EV_TVKPLAYER_PREPARED_TIMEOUT);
                }
                break;

            case 1:
                Logger.info(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_COMPLETED");
                if(10007 != playerState)
                {
                    // Cases 1 and 10 share this guard, so only the first completion is reported.
                    // notifyEvent runs before reset because reset clears playerCallBack.
                    playerState = 10007;
                    notifyEvent(0, msg.arg1, msg.arg2, null);
                    reset();
                }
                break;

            case 2:
                Logger.info(logTag, "handle EV_PLAYER_SEEK_COMPLETED");
                notifyEvent(1, msg.arg1, msg.arg2, null);
                break;

            case 3:
                videoWidth = msg.arg1;
                videoHeight = msg.arg2;
                Logger.info(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_SIZE_CHANGE, width: " + videoWidth
                        + ", height: " + videoHeight);
                notifyEvent(3, videoWidth, videoHeight, null);

                try
                {
                    if(renderView != null)
                    {
                        // Once the surface has been rotated for 90 or 270 degrees, the new size is
                        // stored swapped. For example, 1920x1080 becomes 1080x1920, and
                        // getVideoWidth and getVideoHeight then return the swapped values.
                        if(surfaceRotationNeeded && surfaceRotated
                                && (videoRotation == 90 || videoRotation == 270))
                        {
                            int temp = videoWidth;
                            videoWidth = videoHeight;
                            videoHeight = temp;
                        }

                        renderView.setFixedSize(videoWidth, videoHeight);
                    }
                    if(null != monetProcess)
                    {
                        monetProcess.setSize(videoWidth, videoHeight);
                    }
                }
                catch(Exception e)
                {
                    Logger.exception(logTag, e);
                }
                break;

            case 6:
                Logger.info(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_START_BUFFERING ");
                notifyEvent(21, msg.arg1, msg.arg2, null);
                // Each start of buffering re-arms a single timeout. The current time is sent as
                // the payload, and the configured buffer_timeout_1080 (seconds) is the delay.
                if(eventHandler != null && TVKMediaPlayerConfig.PlayerConfig.buffer_timeout_1080.getValue() > 0)
                {
                    eventHandler.removeMessages(EV_TVKPLAYER_BUFFERING_TIMEOUT);
                    MessageUtils.sendMessageDelayed(eventHandler, EV_TVKPLAYER_BUFFERING_TIMEOUT, 0, 0, System.currentTimeMillis(), TVKMediaPlayerConfig.PlayerConfig.buffer_timeout_1080.getValue() * 1000L);
                } 
                break;

            case 7:
                Logger.info(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_ENDOF_BUFFERING ");
                notifyEvent(22, msg.arg1, msg.arg2, null);
                // Ending the buffering cancels the timeout armed at its start; pause does the
                // same. For example, a config value of 10 gives a 10000 ms delay that never fires
                // if buffering ends in time.
                if(eventHandler != null && TVKMediaPlayerConfig.PlayerConfig.buffer_timeout_1080.getValue() > 0)
                {
                    eventHandler.removeMessages(EV_TVKPLAYER_BUFFERING_TIMEOUT);
                }
                break;

            case 8:
                Logger.info(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_NOMORE_DATA ");
                notifyEvent(26, msg.arg1, msg.arg2, null);
                break;

            case 9:
                try
                {
                    // A null payload sends no event at all; otherwise the bytes are decoded as
                    // UTF-8 and the text goes out as the event object.
                    if(msg.obj != null)
                    {
                        notifyEvent(27, msg.arg1, msg.arg2, new String((byte[]) msg.obj,
                                "UTF-8"));
                    }
                }
                catch(UnsupportedEncodingException e)
                {
                    Logger.exception(logTag, e);
                }
                break;

            case 10:
                Logger.info(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_COMPLETED");
                if(10007 != playerState)
                {
                    playerState = 10007;
                    notifyEvent(4, msg.arg1, msg.arg2, null);
                    reset();
                }
                break;

            case 11:
                Logger.info(logTag, "handle EV_PLAYER_SWITCH_URL ");
                notifyEvent(28, msg.arg1, msg.arg2, null);
                break;

            case 12:
                // The first-frame event 29 is reported only once per playback.
                // readyNotified is cleared by reset.
                if(!readyNotified)
                {
                    readyNotified = true;
                    notifyEvent(29, msg.arg1, msg.arg2, null);
                }
                break;

            case 13:
                Logger.info(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_SUB_FINISH param1:" + msg.arg1
                        + ",param2:" + msg.arg2);
                notifyEvent(5, msg.arg1, msg.arg2, null);
                break;

            case 14:
                Logger.info(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_SUB_ERROR param1:" + msg.arg1
                        + ",param2:" + msg.arg2);
                notifyEvent(6, msg.arg1, msg.arg2, null);
                break;

            case 15:
                Logger.info(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_SKIP_LOTS_OF_FRAMES param1:" + msg.arg1
                        + ",param2:" + msg.arg2);
                notifyEvent(7, msg.arg1, msg.arg2, null);
                break;

            case 16:
                Logger.info(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_READY_SWITCH_DEF param1:" + msg.arg1
                        + ",param2:" + msg.arg2);
                notifyEvent(8, msg.arg1, msg.arg2, null);
                break;

            case 17:
                Logger.info(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_CHANGED_SWITCH_DEF param1:" + msg.arg1
                        + ",param2:" + msg.arg2);
                notifyEvent(9, msg.arg1, msg.arg2, null);
                break;

            case 18:
                notifyEvent(30, msg.arg1, msg.arg2, null);
                break;

            case 19:
                notifyEvent(31, msg.arg1, msg.arg2, null);
                break;

            case 20:
                notifyEvent(32, msg.arg1, msg.arg2, null);
                break;

            case 21:
                notifyEvent(34, msg.arg1, msg.arg2, null);
                break;

            case 22:
                notifyEvent(35, msg.arg1, msg.arg2, null);
                break;

            case 24:
                Logger.info(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_ABLOOPBACK_CHANGED ");
                // Only arg2 is passed on, as the first argument; the second argument is always 0.
                notifyEvent(10, msg.arg2, 0, null);
                break;

            case 25:
                Logger.info(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_LOOPBACK_END_ONE_LOOP ");
                notifyEvent(11, msg.arg1, msg.arg2, null);
                break;
            case 26:
                Logger.info(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_LOOPBACK_START_ONE_LOOP ");
                notifyEvent(12, msg.arg1, msg.arg2, null);
                break;

            case 30:
                Logger.info(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_VIDEO_DEC_MODE_CHANGE param1:" + msg.arg1
                        + ",param2:" + msg.arg2);
                // The decode mode in arg2 is stored for getPlayerDescriptionId, which maps 1 to 3
                // and every other value to 2.
                playerDescriptionType = msg.arg2;
                notifyEvent(36, msg.arg2, 0, null);
                break;

            case 31:
                Logger.info(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_SkipTooManyFramesInTime param1:"
                        + msg.arg1 + ",param2:" + msg.arg2);
                notifyEvent(37, msg.arg2, 0, null);
                break;

            case 32:
                Logger.info(logTag, "ISelfMediaPlayerCallBack handle PLAYER_BASE_INFO_HLS_M3U8_TAG param1:" + msg.arg1
                        + ",param2:" + msg.arg2);

                try
                {
                    if(msg.obj != null)
                    {
                        notifyEvent(38, msg.arg1, msg.arg2, new String((byte[]) msg.obj,
                                "UTF-8"));
                    }
                }
                catch(Exception e)
                {
                    Logger.exception(logTag, e);
                }
                break;

            case 33:
                notifyEvent(23, msg.arg1, msg.arg2, null);
                break;

            case 34:
                Logger.info(logTag, "eventHandler NeedToRotateSurface, rotation:" + msg.arg2);
                // surfaceRotationNeeded and videoRotation stay set until reset, so later
                // size-change events can apply the same swap.
                surfaceRotationNeeded = true;
                videoRotation = msg.arg2;

                try
                {
                    if(renderView != null)
                    {
                        // surfaceRotated records whether the view accepted the degree. The width
                        // and height swap happens only when it did.
                        surfaceRotated = renderView.setDegree(videoRotation);
                        if(nativePlayer != null)
                        {
                            // The pre-rotation size is reread from native parameters 15 and 16
                            // before any swap, so a repeated rotation event does not swap an
                            // already swapped size.
                            videoWidth = (int) nativePlayer.getLongParam(15);
                            videoHeight = (int) nativePlayer.getLongParam(16);
                        }
                        if((videoRotation == 90 || videoRotation == 270) && surfaceRotated)
                        {
                            int temp = videoWidth;
                            videoWidth = videoHeight;
                            videoHeight = temp;

                            renderView.setFixedSize(videoWidth, videoHeight);
                        }
                    }

                    if(null != monetProcess)
                    {
                        monetProcess.setSize(videoWidth, videoHeight);
                    }
                }
                catch(Exception e)
                {
                    Logger.exception(logTag, e);
                }
                break;

            case 35:
                notifyEvent(39, msg.arg1, msg.arg2, null);
                break;

            case 36:
                notifyEvent(40, msg.arg1, msg.arg2, null);
                break;
                
            case 38:
                notifyEvent(41, 0, 0, null);
                break;
                
            case 39:
                notifyEvent(42, 0, 0, null);
                break;
                
            case EV_PLAYER_MEDIA_DRM_GET_TOKEN_AND_URL:
                // The payload bytes go to prepareDrm, which sets up the DRM session on this
                // handler thread.
                prepareDrm(msg.obj);
                break;
                
            case 41:
                // Events 41 and 42 both report 112106 as the second argument, with the native arg1
                // as the first.
                notifyEvent( 47, msg.arg1, 112106, null );
                break;
                
            case 42:
                notifyEvent( 48, msg.arg1, 112106, null );
                break;

            case 43:
                Logger.error(logTag, "ISelfMediaPlayerCallBackhandle EV_PLAYER_APPEND_VID_EOF ");
                notifyEvent(43, msg.arg1, msg.arg2, null);
                break;

            case 44:
                Logger.error(logTag, "ISelfMediaPlayerCallBackhandle EV_PLAYER_APPEND_VID_START ");
                // The duration is zeroed before the refetch, so without a native player
                // getDurationMs reports 0 instead of the previous clip's length.
                durationMs = 0;
                if(nativePlayer != null)
                {
                    durationMs = nativePlayer.getDuration();
                }
                notifyEvent(46, msg.arg1, msg.arg2, null);
                break;

            case 45:
                Logger.info(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_READY_SWTICH_AUDIO_TRACK param1:"
                        + msg.arg1 + ",param2:" + msg.arg2);
                notifyEvent(13, msg.arg1, msg.arg2, null);
                break;

            case 46:
                Logger.info(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_SWTICH_AUDIO_TRACK_DONE param1:"
                        + msg.arg1 + ",param2:" + msg.arg2);
                notifyEvent(14, msg.arg1, msg.arg2, null);
                break;

            case 47:
                Logger.info(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_SWTICH_AUDIO_TRACK_FAIL param1:"
                        + msg.arg1 + ",param2:" + msg.arg2);
                notifyEvent(15, msg.arg1, msg.arg2, null);
                break;

            case 49:
                notifyEvent(49, msg.arg1, msg.arg2, null);
                break;

            case 50:
                Logger.error(logTag, "mNativeCallback handle EV_PLAYER_ERR_UNKNOW ");
                // Every fatal error follows the same order: state to 10007, notify while the
                // callback is still set, then reset.
                playerState = 10007;
                notifyEvent(112100, msg.arg1, msg.arg2, null);
                reset();
                break;

            case 51:
                Logger.error(logTag, "mNativeCallback handle EV_PLAYER_URL_ERROR ");
                // URL and open failures (51 and 53) count only while preparing; in any other state
                // they are logged and dropped without a reset.
                if(10002 != playerState)
                {
                    Logger.error(logTag, "mNativeCallback handle EV_PLAYER_URL_ERROR state error : " + playerState);
                    return;
                }
                playerState = 10007;
                notifyEvent(112111, msg.arg1, msg.arg2, null);
                reset();
                break;

            case 52:
                Logger.error(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_NET_ERROR ");
                playerState = 10007;
                notifyEvent(112141, msg.arg1, msg.arg2, null);
                reset();
                break;

            case 53:
                Logger.error(logTag, "ISelfMediaPlayerCallBackhandle EV_PLAYER_OPEN_FAILED ");
                if(10002 != playerState)
                {
                    Logger.error(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_OPEN_FAILED state error : "
                            + playerState);
                    return;
                }
                playerState = 10007;
                notifyEvent(112112, msg.arg1, msg.arg2, null);
                reset();
                break;

            case 54:
                Logger.error(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_ERR_TIMEOUT ");
                playerState = 10007;
                notifyEvent(112142, msg.arg1, msg.arg2, null);
                reset();
                break;

            case 56:
                Logger.error(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_STREAM_ERR ");
                playerState = 10007;
                notifyEvent(112101, msg.arg1, msg.arg2, null);
                reset();
                break;

            // Codec format 3 reports 112108 and every other format 112106, both with the position
            // in arg1, and the player is then reset.
            case EV_PLAYER_DECODER_FAIL_OPEN:
                if(codecFormat == 3)
                {
                    Logger.error(logTag, "eventHandler EV_PLAYER_DECODER_HEVC_FAIL_OPEN, switch player, position: "
                            + msg.arg1);
                    notifyEvent(112108, msg.arg1, msg.arg2, null);
                }
                else
                {
                    Logger.error(logTag,
                            "eventHandler EV_PLAYER_DECODER_FAIL_OPEN, switch player, position: " + msg.arg1);
                    notifyEvent(112106, msg.arg1, msg.arg2, null);
                }
                reset();
                break;

            case EV_TVKPLAYER_BUFFERING_TIMEOUT:
                Logger.info(logTag, "eventHandler buffering timeout.");
                try
                {
                    long curPosition = nativePlayer.getCurrentPosition();
                    if (curPosition <= 0)
                    {
                        // A position of zero or less falls back to the loop start, so the error
                        // carries a usable resume point; for example, -1 with a loop start of 5000
                        // reports 5000.
                        curPosition = loopStartPosition;
                    }

                    if(nativePlayer != null)
                    {
                        nativePlayer.stop();
                    }
                    notifyEvent(112160, (int) curPosition, 112160, null);
                }
                catch(Exception e)
                {
                    Logger.exception(logTag, e);
                }
                reset();
                break;

            case EV_TVKPLAYER_PREPARED_TIMEOUT:
                Logger.info(logTag, "eventHandler onprepared timeout.");
                try
                {
                    // This is the prepared timeout armed in openPlayerByURL. It takes the same
                    // stop, report and reset path as the buffering timeout, with code 112162.
                    long curPosition = nativePlayer.getCurrentPosition();
                    if (curPosition <= 0)
                    {
                        curPosition = loopStartPosition;
                    }

                    if(nativePlayer != null)
                    {
                        nativePlayer.stop();
                    }
                    notifyEvent(112162, (int) curPosition, 
                            112162, null);
                }
                catch(Exception e)
                {
                    Logger.exception(logTag, e);
                }
                reset();
                break;
            
            case EV_TVKPLAYER_EXCHANGE_CLOCK_BIG_JUMP:
                Logger.info(logTag, "ISelfMediaPlayerCallBack handle EV_PLAYER_SYS_CLOCK_BIG_JUMP param1:" + msg.arg1
                        + ",param2:" + msg.arg2);
                try
                {
                    // The clock-jump error is reported only when a payload exists, and it does not
                    // stop or reset the player.
                    if(msg.obj != null)
                    {
                        notifyEvent(TVKCOMMON_ERR_SELF_PLAYER_SYS_CLOCK_FAIL, msg.arg1, msg.arg2, new String(
                                (byte[]) msg.obj, "UTF-8"));
                    }
                }
                catch(Exception e)
                {
                    Logger.exception(logTag, e);
                }
                break;
                
            case EV_RENDER_INIT_FAIL:
                Logger.info(logTag, "eventHandler RenderInitFail.");
                try
                {
                    if(nativePlayer != null)
                    {
                        nativePlayer.stop();
                    }
                    notifyEvent(112163, msg.arg1, 112163, null);
                }
                catch(Exception e)
                {
                    Logger.exception(logTag, e);
                }
                reset();
                break;

            case EV_PLAYER_MEDIA_DRM_TOKEN_APPLIED:
                // setupMediaCrypto can itself stop the player on failure, which resets the state
                // to 10001 so that the prepared check below is false.
                setupMediaCrypto();
                // Event 2 goes out here only if the prepared event came first; if the license
                // comes first, case 0 sees drmState 1 and sends it there.
                if(playerState == 10003)
                {
                    notifyEvent(2, 0, 0, null);
                }
                drmState = 1;
                break;

            case EV_PLAYER_MEDIA_DRM_TOKEN_FAILED:
                // A failed license reports 112204 with the last position and then stops the
                // player.
                drmState = -1;
                notifyEvent(112204, (int) lastPositionMs, 112204, null);
                
                try
                {
                    doStop();
                }
                catch(Exception e)
                {
                    Logger.exception(logTag, e);
                }
                break;

            default:
                break;
            }
        }

    }

    /**
     * Parameter structure
     */
    private static class ExtraParam
    {
        /**
         * kind 0 marks the integer form (intParam, longParam1, longParam2) and kind 1 the string
         * form; applyConfigParameters chooses the native setter by kind.
         */
        public int    intParam;
        public long   longParam1;
        long          longParam2;

        public String stringParam1;
        public String stringParam2;
        public String stringParam3;
        public String stringParam4;
        private int   kind;

        ExtraParam(int p1, long p2, long p3)
        {
            intParam = p1;
            longParam1 = p2;
            longParam2 = p3;

            kind = 0;
        }

        ExtraParam(String p1, String p2, String p3, String p4)
        {
            stringParam1 = p1;
            stringParam2 = p2;
            stringParam3 = p3;
            stringParam4 = p4;

            kind = 1;
        }

        int getKind()
        {
            return kind;
        }
    }

    /**
     * Constructor
     */
    public TVKPlayerAdapter(Context ctx)
    {
        // The player starts idle. The audio capability listener reports each change as event 50,
        // with the current position and the new capabilities object.
        context = ctx;
        playerState = 10001;
        offlinePlayback = false;
        audioCapabilityLogic = new AudioCapabilityLogic(context, 
                new AudioCapabilityLogic.AudioCapabilityListener()
        {
            @Override
            public void onAudioCapabilitiesChanged(AudioCapabilities capabilities)
            {
                Logger.info(logTag, "onAudioCapabilitiesChanged:" + capabilities.toString());
                long pos = getCurrentPositionMs();
                notifyEvent(50, (int) pos, 0, capabilities);
            }
        });
        // The capabilities are read once at construction, only to be logged.
        AudioCapabilities capabilities = audioCapabilityLogic.getCapabilities();
        Logger.info(logTag, "AudioCapabilities:" + capabilities.toString());
    }

    @Override
    public void setExtraParameters(int id, int param1)
    {
        // Id 46 is also kept as the prepared timeout in milliseconds for the next open, and is
        // still stored and forwarded like any other integer parameter.
        if ( id == 46 )
        {
            preparedTimeout = param1;
        }
        setExtraParameters(id, param1, 0L, 0L);
    }

    @Override
    public void setExtraParameters(int id, int param1, long param2, long param3)
    {
        // Parameters are keyed by id, so a later call with the same id replaces an earlier one,
        // even one of the other kind.
        if(extraParams == null)
        {
            extraParams = new SparseArray<ExtraParam>();
        }

        ExtraParam extraParam = new ExtraParam(param1, param2, param3);
        extraParams.put(id, extraParam);

        // Stored even when a native player exists, so every later open replays the value.
        if(nativePlayer != null)
        {
            nativePlayer.setExtraIntegerParameters(id, param1, param2, param3);
        }
    }

    @Override
    public void setExtraParameters(int id, String param1, String param2, String param3, String param4)
    {
        if(extraParams == null)
        {
            extraParams = new SparseArray<ExtraParam>();
        }

        ExtraParam extraParam = new ExtraParam(param1, param2, param3, param4);
        extraParams.put(id, extraParam);

        if(nativePlayer != null)
        {
            nativePlayer.setExtraStringParameters(id, param1, param2, param3, param4);
        }
    }

    @Override
    public void setVideoFrameOutput(PLAYER_AVFRAME_TYPE v_type)
    {
        // Takes effect only at the next openPlayerByURL through applyConfigParameters; reset sets
        // it back to NONE.
        videoFrameType = v_type;
    }

    @Override
    public void setAudioPcmOutput(PLAYER_AVFRAME_TYPE a_type)
    {
        pcmOutputType = a_type;
    }

    @Override
    public void openPlayerByURL(String strUrl, String[] strBackupUrlList, long nParams1, long nParams2)
    {
        // useCachedResponse defaults to false for callers that do not pass it.
        openPlayerByURL( strUrl, strBackupUrlList, nParams1, nParams2, false );
    }
    
    @Override
    public void openPlayerByURL(String strUrl, String[] strBackupUrlList, long nParams1, long nParams2, boolean useCachedResponse)
    {   
        // A new open is allowed only from idle or stopped. Any other state resets first and then
        // throws, which leaves the instance idle.
        if(playerState != 10001 && playerState != 10007)
        {
            reset();
            // throwUnchecked lets a checked Exception escape a method with no throws clause; the
            // throw keyword in front lets the compiler see that the branch ends.
            throw throwUnchecked(new Exception("player error state: " + playerState));
        }

        if(TextUtils.isEmpty(strUrl))
        {
            reset();
            throw throwUnchecked(new Exception("url is null"));
        }

        // The handler thread is created only on the first open after construction or reset, and is
        // then reused.
        if(handlerThread == null)
        {
            try
            {
                handlerThread = ThreadManager.getInstance().startHandlerThread("TVK_SelfMPAdapt");
                eventHandler = new EventHandler(handlerThread.getLooper());
            }
            catch(Throwable e)
            {
                reset();
                throw throwUnchecked(new Exception("thread start failed"));
            }
        }
        
        Logger.info( logTag, "OpenPlayerByURL enter" );
        
        // A new native wrapper is created on every open; any earlier one was released by reset.
        nativePlayer = new TVKPlayerNativeWrapper(context);
        if(nativePlayer == null)
        {
            throw throwUnchecked(new Exception("TVKPlayerAdapter, create player instance failed"));
        }

        // The state becomes preparing before initPlayer, so native events sent during
        // initialisation already pass the preparing checks. lastPositionMs is seeded with the
        // start position that getCurrentPositionMs returns until playback starts.
        playerState = 10002;
        lastPositionMs = nParams1;
        // A negative id means native initialisation failed, which resets the adapter and throws
        // below.
        playerId = nativePlayer.initPlayer(mNativeCallback, 5);

        if(playerId < 0)
        {
            reset();
            throw throwUnchecked(new Exception("apply player id failed, may be so error !!"));
        }

        logTag += "_" + playerId + "[TVKPlayerAdapter.java]";

        // Must run after initPlayer and before setDataSource and prepareAsync, so that stored
        // settings reach the native player before it opens the source.
        applyConfigParameters();

        nativePlayer.setDataSource(strUrl, strBackupUrlList, useCachedResponse);
        // A start or end position is sent only when at least one is positive; zero for both leaves
        // the native defaults.
        if(nParams1 > 0 || nParams2 > 0)
        {
            nativePlayer.setStartAndEndPosition(nParams1, nParams2);
        }

        // With a DRM token, or without the config flag, the surface is attached later, when
        // startPlayback calls initDecoder.
        if(TVKMediaPlayerConfig.PlayerConfig.set_surface_before_prepare.getValue() && TextUtils.isEmpty(drmToken))
        {
            attachRenderSurface();
        }
        
        // Replays an audio track chosen through switchAudioTrackForURL since the last reset,
        // before the native player existed.
        if(!TextUtils.isEmpty(currentAudioTrackUrl))
        {
            applyAudioTrack(audioTracks.get(currentAudioTrackUrl));
        }

        // Any non-zero result from prepareAsync resets the adapter and throws.
        if(nativePlayer.prepareAsync() != 0)
        {
            reset();
            throw throwUnchecked(new Exception("prepareAsync failed!!"));
        }
        
        // For example, preparedTimeout 15000 posts message 63 after 15 s. Case 0 removes it on
        // prepared; otherwise case 63 stops and reports 112162.
        if(eventHandler != null && TVKMediaPlayerConfig.PlayerConfig.selfplayer_prepared_timeout_enable.getValue()
                && preparedTimeout > 0)
        {
            eventHandler.removeMessages(EV_TVKPLAYER_PREPARED_TIMEOUT);
            MessageUtils.sendMessageDelayed(eventHandler, EV_TVKPLAYER_PREPARED_TIMEOUT, 0, 0, null, preparedTimeout);
        }
    }

    /**
     * Attach RenderSurface to player
     */
    private void attachRenderSurface()
    {
        // Attaches only when the view's surface is ready and no MonetProcess is set, because with
        // Monet the surface comes from the process. An existing videoSurface is reused rather than
        // rebuilt.
        if(renderView == null)
        {
            Logger.info(logTag, "mRenderSurface, is null");
        }
        if(renderView != null && renderView.isSurfaceReady() && monetProcess == null)
        {
            if(videoSurface == null)
            {
                videoSurface = createSurface(renderView);
            }
            if(nativePlayer != null)
            {
                nativePlayer.setVideoSurface(videoSurface);
            }
            else
            {
                Logger.info(logTag, "mNativePlayer, is null");
            }
        }
        else
        {
            Logger.info(logTag, "mRenderSurface, is not ready");
        }
    }

    @Override
    public void switchDefForURL(String strUrl, String[] strBackupUrlList)
    {
        Logger.info(logTag, "switchDefForURL, state: " + playerState);

        if(nativePlayer != null)
        {
            nativePlayer.switchDefDataSource(strUrl, strBackupUrlList);
        }
    }

    @Override
    public void updateRenderSurface(RenderSurface dispView)
    {
        try
        {
            // The same view is ignored. While the player has not started and no start is pending,
            // the view is only stored, and startPlayback attaches it later.
            if(renderView == dispView)
            {
                Logger.info(logTag, "updateRenderSurface, is the same");
                return;
            }
            Logger.info(logTag, "updateRenderSurface:" + playerState);

            if(playerState <= 10003 && !startWhenSurfaceReady)
            {
                renderView = dispView;
                Logger.info(logTag, "mState, <= PLAYERSTATE_PREPARED && !mIsNeedStartWhenSurfaceCreated:"
                        + startWhenSurfaceReady);
                return;
            }

            // The callback is removed from the old view, so a late surface creation there cannot
            // trigger a start or view update.
            if(renderView != null)
            {
                // remove the old one
                renderView.removeSurfaceCallBack(surfaceCallback);
            }
            renderView = dispView;

            if(nativePlayer != null)
            {
                if(monetProcess != null)
                {
                    // set new render surface to monet
                    monetProcess.setPlayer(renderView);
                }
                if(renderView != null)
                {
                    // Ratio and fixed size are applied before the surface exists, so the view is
                    // sized when its surface is created.
                    applyRenderParams(renderView);
                    // renderView 的 surfaceview 是否已经ready
                    if(!renderView.isSurfaceReady())
                    {
                        // Sets the flag that onSurfaceCreated reads to run updateRenderView once
                        // the new surface exists.
                        updateViewPending = true;
                        Logger.error(logTag, "updateRenderSurface, surface not ready, so wait, : " + playerState);
                        renderView.addSurfaceCallBack(surfaceCallback);
                    }
                    else
                    // render view surface ready，update current render view
                    {
                        updateRenderView(renderView);
                        if(startWhenSurfaceReady)
                        {
                            startWhenSurfaceReady = false;
                            try
                            {
                                Logger.error(logTag, "updateRenderSurface, start_inner");
                                startPlayback();
                            }
                            catch(Exception e)
                            {
                                Logger.warn(logTag, e.toString());
                            }
                        }
                    }
                }
                else
                {
                    // A null view passes through updateRenderView, which detaches the native
                    // surface; a pending start still runs without a surface.
                    updateRenderView(renderView);
                    if(startWhenSurfaceReady)
                    {
                        startWhenSurfaceReady = false;
                        try
                        {
                            Logger.error(logTag, "updateRenderSurface, start_inner");
                            startPlayback();
                        }
                        catch(Exception e)
                        {
                            Logger.warn(logTag, e.toString());
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            Logger.exception(logTag, e);
        }
    }

    /**
     * Apply configuration parameters
     */
    private void applyConfigParameters()
    {
        // Set SDK version
        nativePlayer.setExtraIntegerParameters(58, Build.VERSION.SDK_INT, 0, 0);

        // Writes all stored settings into the fresh native player. Fixed values come first, then
        // the stored extras, then more fixed values, so an extra can override ids 58 and 59 but is
        // itself overridden for ids such as 55, 32 or 91.
        if(TVKMediaPlayerConfig.PlayerConfig.mediacodec_set_input_buffer_size.getValue()
                || (!TextUtils.isEmpty(Build.MODEL) && Build.MODEL.equals("vivo X5L")))
        {
            nativePlayer.setExtraIntegerParameters(59, 1, 0, 0);
        }
        // Process set extra parameters
        if(extraParams != null && extraParams.size() > 0)
        {
            // SparseArray iterates by index in ascending key order, so extras are sent in
            // ascending id order.
            for(int i = 0; i < extraParams.size(); i++)
            {
                int key = extraParams.keyAt(i);
                ExtraParam para = extraParams.get(key);
                if(para != null)
                {
                    if(para.getKind() == 0)
                    {
                        nativePlayer.setExtraIntegerParameters(key, para.intParam, para.longParam1, para.longParam2);
                    }
                    else if(para.getKind() == 1)
                    {
                        nativePlayer.setExtraStringParameters(key, para.stringParam1, para.stringParam2,
                                para.stringParam3, para.stringParam4);
                    }
                }
            }
        }

        // Audio parameter 55 gets value 8 when the config asks for MediaCodec audio or when a DRM
        // token is set.
        if(TVKMediaPlayerConfig.PlayerConfig.player_audio_decode_mode.getValue().equals("mediacodec")
                || !TextUtils.isEmpty(drmToken))
        {
            nativePlayer.setExtraIntegerParameters(55, 8, 0, 0);
        }

        // Video RGB output
        if(videoFrameType == PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_V_RGB565)
        {
            // RGB565 and YUV output send the same three switches and differ only in parameter 32:
            // 3 for RGB565 and 2 for YUV.
            nativePlayer.setExtraIntegerParameters(54, 1, 0, 0);
            nativePlayer.setExtraIntegerParameters(62, 0, 0, 0);
            nativePlayer.setExtraIntegerParameters(75, 1, 0, 0);
            nativePlayer.setExtraIntegerParameters(32, 3, 0, 0);
        }
        // Video YUV output
        else if(videoFrameType == PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_V_YUV)
        {
            nativePlayer.setExtraIntegerParameters(54, 1, 0, 0);
            nativePlayer.setExtraIntegerParameters(62, 0, 0, 0);
            nativePlayer.setExtraIntegerParameters(75, 1, 0, 0);
            nativePlayer.setExtraIntegerParameters(32, 2, 0, 0);
        }
        // PCM output
        if(pcmOutputType == PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_A_PCM)
        {
            // PCM delivery through onAudioData_PCM is switched on only when setAudioPcmOutput
            // chose PCM before this open.
            nativePlayer.setExtraIntegerParameters(76, 1, 0, 0);
        }

        if(TVKMediaPlayerConfig.PlayerConfig.enable_multi_decode_thread.getValue())
        {
            // Decode threads match the CPU core count only when the config enables it; otherwise
            // parameter 18 is not sent.
            nativePlayer.setExtraIntegerParameters(18,
                    CpuUtils.getCoreCount(), 0, 0);
        }

        // Skip frames
        if(TVKMediaPlayerConfig.PlayerConfig.skip_max_frame.getValue() > 0
                && TVKMediaPlayerConfig.PlayerConfig.skip_internal_time.getValue() > 0)
        {
            // Both skip settings are needed. The interval goes in the long slot after multiplying
            // by 1000, so a value of 2 becomes 2000.
            nativePlayer.setExtraIntegerParameters(64, 0,
                    TVKMediaPlayerConfig.PlayerConfig.skip_internal_time.getValue() * 1000, 0);
            nativePlayer.setExtraIntegerParameters(63,
                    TVKMediaPlayerConfig.PlayerConfig.skip_max_frame.getValue(), 0, 0);
        }

        // Set HTTP Header
        applyHttpHeaders();

        // Only non-default speed, mute and gain are sent, so an unchanged instance leaves the
        // native defaults alone.
        if(playSpeedRatio != 1.0f)
        {
            nativePlayer.setPlaySpeedRatio(playSpeedRatio);
        }
        if(outputMute)
        {
            nativePlayer.setAudioOutputMute(outputMute);
        }
        if(audioVolumeGain != 1.0f)
        {
            nativePlayer.setAudioVolumeGain(audioVolumeGain);
        }
        if(loopbackEnabled)
        {
            // loopbackSeekToStart selects the native seek-to-start loop call; otherwise the loop
            // is sent as parameter 17 with 1 and the range.
            if(loopbackSeekToStart)
            {
                nativePlayer.setSeekToStartTimeAndLoopBack(loopbackEnabled, loopStartPosition, loopEndPosition);
            }
            else
            {
                nativePlayer.setExtraIntegerParameters(17,
                        loopbackEnabled ? 1 : 0, loopStartPosition, loopEndPosition);
            }
        }
        
        // Forced software decoding is honoured only without DRM. In every other case parameter 91
        // is 0 and forcedDecoderMode becomes 2, which makes getDecodeCap refuse software decoding
        // for this playback; for example, a forced software request with a DRM token ends in mode
        // 2.
        if(TextUtils.isEmpty(drmToken) && forcedDecoderMode == 1)
        {
            nativePlayer.setExtraIntegerParameters(91, 1, 0, 0);
        }
        else
        {
            nativePlayer.setExtraIntegerParameters(91, 0, 0, 0);
            forcedDecoderMode = 2;
        }
    }

    @Override
    public void start()
    {
        // start needs at least the prepared state; in idle or preparing it logs and throws.
        if(playerState <= 10002)
        {
            Logger.error(logTag, "Start failed, state error: " + playerState);
            throw throwUnchecked(new Exception("Start failed, state error: " + playerState));
        }

        // If there is no current view or view is ready, then directly execute
        if(renderView != null && !renderView.isSurfaceReady())
        {
            // The view surface is not ready, record to start playback flag to True,
            // then wait for surfaceCreated callback to start playback
            startWhenSurfaceReady = true;
            // Start is deferred to onSurfaceCreated only when a view exists whose surface is not
            // ready; without a view playback starts at once.
            Logger.error(logTag, "start, surface not ready, so wait, : " + playerState);
            renderView.addSurfaceCallBack(surfaceCallback);
        }
        else
        {
            // From prepared this starts playback; from paused it resumes; from any other state
            // resumePlayback only logs.
            startPlayback();
        }
    }

    @Override
    public void pause()
    {
        // Pause acts only while started. A native exception or negative result leaves the state at
        // 10004.
        if(playerState == 10004)
        {
            int res;

            try
            {
                res = nativePlayer.pause();
            }
            catch(Throwable e)
            {
                Logger.exception(logTag, e);
                return;
            }

            if(res < 0)
            {
                Logger.error(logTag, "pause, fail, ret= " + res);
            }
            else
            {
                playerState = 10005;
                // A paused player cannot time out on buffering, so the pending buffering timeout
                // is removed.
                if(eventHandler != null && TVKMediaPlayerConfig.PlayerConfig.buffer_timeout_1080.getValue() > 0)
                {
                    eventHandler.removeMessages(EV_TVKPLAYER_BUFFERING_TIMEOUT);
                }
            }
        }
    }

    private void stopWithTimeout()
    {
        // Holds stopLock while waiting; wait releases it, so the stop task can take the lock to
        // set stopDone and notify.
        synchronized (stopLock)
        {
            // A second call before reset clears stopRequested returns at once without waiting.
            if (stopRequested)
            {
                return;
            }
            
            stopRequested = true;
            stopDone = false;
            
            if (eventHandler != null)
            {
                // Placed at the front of the queue so doStop runs before events still waiting on
                // the handler thread.
                eventHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run()
                    {
                        try
                        {
                            doStop();
                        }
                        catch(Exception e)
                        {
                        }

                        synchronized(stopLock)
                        {
                            stopDone = true;
                            stopLock.notify();
                        }
                    }
                });
            }
            else
            {
                // Without an event handler, doStop runs on a new thread so the caller can still
                // bound its wait.
                new Thread(new Runnable() {
                    @Override
                    public void run()
                    {
                        try
                        {
                            doStop();
                        }
                        catch(Exception e)
                        {
                        }

                        synchronized(stopLock)
                        {
                            stopDone = true;
                            stopLock.notify();
                        }
                    }
                }).start();
            }

            // count allows at most two one-second waits. Count 2 gives a wait at 1 and another at
            // 0, then -1 breaks, so stop returns after about 2 s even if doStop has not finished.
            int count = 2;
            while (!stopDone)
            {
                count -= 1;
                if (count < 0)
                {
                    break;
                }
                
                try
                {
                    stopLock.wait(1000);
                }
                catch (InterruptedException e)
                {
                    Logger.exception(logTag, e);
                }
            }
        }
    }
    
    @Override
    public void stop()
    {
        // Unless already idle or stopped, the state moves to 10006 before the stop begins. Position
        // and buffer queries then return cached or zero values instead of asking a native player
        // that is being torn down.
        if(playerState != 10001 && playerState != 10007)
        {
            playerState = 10006;
        }
        // Monet is told to prepare for the stop before the native player stops.
        if (monetProcess != null)
        {
            monetProcess.prepareStop();
        }
        
        try
        {
            // With stop_timeout_enable the caller waits at most about 2 s; otherwise doStop runs
            // on the calling thread and any exception is logged.
            if (TVKMediaPlayerConfig.PlayerConfig.stop_timeout_enable.getValue())
            {
                stopWithTimeout();
            }
            else
            {
                doStop();
            }
        }
        catch(Exception e)
        {
            Logger.exception(logTag, e);
        }
    }

    /**
     * Queues doStop behind the pending events instead of in front of them, and returns at once. If
     * there is no event handler, nothing is stopped.
     */
    @Override
    public void stopAsync()
    {
        Logger.info(logTag, "stopAsync,  id: " + playerId);
        if(playerState != 10001 && playerState != 10007)
        {
            playerState = 10006;
        }
        if (monetProcess != null)
        {
            monetProcess.prepareStop();
        }
        
        // Without an event handler, only the state change and the Monet prepareStop take place.
        if(eventHandler != null)
        {
            eventHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        doStop();
                    }
                    catch(Exception e)
                    {
                        Logger.exception(logTag, e);
                    }
                }
            });
        }
    }
    
    private void doStop()
    {
        // Stopping an idle or stopped player throws; every caller in this class catches and logs
        // it.
        if(playerState == 10007 || playerState == 10001)
        {
            throw new IllegalStateException("stop, error state: " + playerState);
        }

        // The state moves to stopped before the native stop, so position and buffer queries made
        // during teardown return cached or zero values.
        playerState = 10007;
        nativePlayer.stop();

        reset();
    }

    @Override
    public void seekTo(int nMSec, int flag)
    {
        Logger.info(logTag, "In selfplayer SeekTo, value= " + nMSec + " mode= " + flag + ", mState = " + playerState);
        // The duration is fetched before the state check, so seekTo in a bad state can still call
        // the native player.
        if(durationMs < 0)
        {
            durationMs = nativePlayer.getDuration();
        }
        // A seek is accepted only in the prepared, started or paused states; a negative native
        // result throws IllegalStateException.
        int lastState = playerState;
        if(playerState != 10004 && playerState != 10005
                && playerState != 10003)
        {
            throw new IllegalStateException("error state: " + playerState);
        }

        int res = nativePlayer.seekTo(nMSec, flag);

        if(res < 0)
        {
            playerState = lastState; // set back the last state, to avoid state
                                     // error
            Logger.error(logTag, "seekTo, fail, ret= " + res);
            throw new IllegalStateException("seekTo fail: " + res);
        }
    }

    @Override
    public void seekToNextClip()
    {
        Logger.info(logTag, "In selfplayer seekToNextClip, mState = " + playerState);
        if(playerState != 10004 && playerState != 10005
                && playerState != 10003)
        {
            throw new IllegalStateException("error state: " + playerState);
        }
        // Unlike seekTo, the state is checked before the duration is fetched.
        if(durationMs < 0)
        {
            durationMs = nativePlayer.getDuration();
        }

        if(nativePlayer != null)
        {
            int res = nativePlayer.seekToNextClip();
            if(res < 0)
            {
                Logger.error(logTag, "seekToNextClip, fail, ret= " + res);
                throw new IllegalStateException("seekToNextClip fail: " + res);
            }
        }
    }

    @Override
    public int setPlaySpeedRatio(float f)
    {
        Logger.info(logTag, "setPlaySpeedRatio:" + f);
        // The speed is stored for the next open even without a native player, in which case -1 is
        // returned.
        playSpeedRatio = f;
        if(nativePlayer != null)
        {
            return nativePlayer.setPlaySpeedRatio(f);
        }

        return -1;
    }

    @Override
    public void setStartAndEndPosition(long nStartPositionMs, long nEndPositionMs)
    {
        // The range is sent only to a live native player, with at least one bound non-negative; it
        // is not stored for a later open.
        if((nStartPositionMs >= 0 || nEndPositionMs >= 0) && nativePlayer != null)
        {
            nativePlayer.setStartAndEndPosition(nStartPositionMs, nEndPositionMs);
        }
    }

    @Override
    public long getDurationMs()
    {
        long res = 0;
        // The first non-negative native duration is cached; a native value of -1 gives 0. Case 44
        // refreshes the cache when a clip is appended.
        if(durationMs >= 0)
        {
            res = durationMs;
        }
        else
        {
            if(nativePlayer != null)
            {
                durationMs = nativePlayer.getDuration();
            }
            if(durationMs >= 0)
            {
                res = durationMs;
            }
        }
        return res;
    }

    @Override
    public long getCurrentPositionMs()
    {
        long n_value = -1;

        try
        {
            // Outside started and paused, the cached lastPositionMs is returned without asking the
            // native player.
            if(nativePlayer == null || playerState == 10001 || playerState == 10002
                    || playerState == 10006 || playerState == 10007
                    || playerState == 10003)
            {
                return lastPositionMs;
            }
            else
            {
                n_value = nativePlayer.getCurrentPosition();

                if(n_value >= 0)
                {
                    lastPositionMs = n_value;
                }
            }
        }
        catch(Throwable e)
        {

        }

        // A position beyond a known duration falls back to the cached value. For example, with a
        // duration of 60000, a native 65000 returns the last good position; a negative value does
        // the same.
        if(n_value > durationMs && durationMs > 0)
        {
            Logger.error(logTag, "getCurrentPositionMs, position Error=" + n_value + ", use lastpostion: "
                    + lastPositionMs + ", duration: " + durationMs);
            n_value = lastPositionMs;
        }
        else if(n_value >= 0)
        {
            lastPositionMs = n_value;
            n_value = lastPositionMs;
        }
        else
        {
            n_value = lastPositionMs;
        }

        return n_value;
    }

    @Override
    public String getHlsTagInfo(String tagName)
    {
        if(nativePlayer != null)
        {
            return nativePlayer.getHlsTagInfo(tagName);
        }
        else
        {
            return "";
        }
    }

    @Override
    public long getPlayerBufferLenMs()
    {
        // Zero is returned while stopping, stopped or idle; a preparing player is still queried.
        if(nativePlayer != null && playerState != 10006
                && playerState != 10007 && playerState != 10001)
        {
            return nativePlayer.getPlayerBufferLenMs();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public long getPlayerBufferedDataSize()
    {
        if(nativePlayer != null && playerState != 10006
                && playerState != 10007 && playerState != 10001)
        {
            return nativePlayer.getPlayerBufferedDataSize();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public int getPlayingSliceNO()
    {
        if(nativePlayer != null)
        {
            return nativePlayer.getPlayingSliceNO();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public int getLastErrNO()
    {
        if(nativePlayer != null)
        {
            return nativePlayer.getLastErrNO();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public int getVideoWidth()
    {
        return videoWidth;
    }

    @Override
    public int getVideoHeight()
    {
        return videoHeight;
    }

    @Override
    public int getVideoRotation()
    {
        int rotaion = 0;
        // The rotation is cached once known. Native parameter 39 is read only in the prepared,
        // started, paused or stopping states; otherwise 0 is returned without caching.
        if(videoRotation != -1)
        {
            rotaion = videoRotation;
        }
        else
        {
            if(nativePlayer != null && playerState != 10007
                    && playerState != 10002 && playerState != 10001)
            {
                rotaion = (int) nativePlayer.getLongParam(39);
                videoRotation = rotaion;
            }
            else
            {
                rotaion = 0;
            }
        }
        return rotaion;
    }

    @Override
    public boolean isPlaying()
    {
        return (playerState == 10004);
    }

    @Override
    public boolean isPausing()
    {
        return 10005 == playerState;
    }

    @Override
    public int getPlayerDescriptionId()
    {
        // The default playerDescriptionType of 2 gives 2; only event 30 with arg2 1 changes the
        // result to 3.
        return (playerDescriptionType == 1 ? 3 : 2);
    }

    @Override
    public void setPlayerCallBack(IPlayerBaseCallBack obj)
    {
        playerCallBack = obj;
    }

    @Override
    public void setAVFrameOutCallBack(IAVFrameOutCallBack obj)
    {
        avFrameOutCallBack = obj;
    }

    @Override
    public void setIOReaderCallBack(IIOReaderCallBack callback)
    {
        ioReaderCallBack = callback;
    }

    @Override
    public void setVideoCaptureCallBack(IVideoCaptureCallBack obj)
    {
        videoCaptureCallBack = obj;
    }

    @Override
    public void forcedToSoftwareDecoder()
    {
        // Takes effect at the next applyConfigParameters and in getDecodeCap; reset sets the mode
        // back to 0.
        forcedDecoderMode = 1;
    }

    @Override
    public void forcedToHardareDecoder()
    {
        forcedDecoderMode = 2;
    }

    @Override
    public int getBufferPercent()
    {
        // Adds buffered length to position and divides by duration. For example, position 30000,
        // buffer 15000 and duration 90000 give 50; a duration of 0 gives 0.
        long posLen = getPlayerBufferLenMs() + getCurrentPositionMs();
        long duLen = getDurationMs();
        if(0 != duLen)
        {
            return (int) ((posLen * 100) / (double) duLen);
        }
        return 0;
    }

    @Override
    public boolean setOutputMute(boolean mute)
    {
        Logger.info(logTag, "setOutputMute: " + mute);
        // The mute setting is stored so the next open replays it, and true is returned whether or
        // not a native player exists.
        outputMute = mute;
        if(nativePlayer != null)
        {
            nativePlayer.setAudioOutputMute(mute);
        }
        return true;
    }

    @Override
    public void setAudioGainRatio(float rate)
    {
        Logger.info(logTag, "setAudioGainRatio: " + rate);
        audioVolumeGain = rate;
        if(nativePlayer != null)
        {
            nativePlayer.setAudioVolumeGain(rate);
        }
    }

    @Override
    public void switchAudioTrackForURL(String trackUrl, String audioUrl)
    {
        // Proceeds when trackUrl is empty, which switches to track -1, or when an audio URL is
        // given; a track URL without an audio URL is rejected.
        if(TextUtils.isEmpty(trackUrl) || !TextUtils.isEmpty(audioUrl))
        {
            Logger.info(logTag, "switchAudioTrackForURL, state: " + playerState + ", switch to track:" + trackUrl
                    + ", audioUrl:" + audioUrl);
            currentAudioTrackUrl = trackUrl;
            if(TextUtils.isEmpty(trackUrl) && nativePlayer != null)
            {
                nativePlayer.switchAudioTrack(-1);
            }
            else
            {
                AudioTrackInfo track;
                // Tracks are keyed by track URL. A new key creates an entry with id -1, so
                // applyAudioTrack adds it to the native player.
                if(!audioTracks.containsKey(trackUrl))
                {
                    track = new AudioTrackInfo();
                    track.trackUrl = audioUrl;
                    audioTracks.put(trackUrl, track);
                }
                else
                {
                    track = audioTracks.get(trackUrl);
                    // A changed audio URL for a known track removes the old native track and sets
                    // the id back to -1, forcing a fresh add.
                    if(!audioUrl.equals(track.trackUrl))
                    {
                        track.trackUrl = audioUrl;
                        if(nativePlayer != null)
                        {
                            nativePlayer.removeAudioTrack(track.trackId);
                        }
                        track.trackId = -1;
                    }
                }
                applyAudioTrack(track);
            }
        }
        else
        {
            Logger.error(logTag, "switchAudioTrackForURL , audioUrl is null! ");
        }
    }

    private void applyAudioTrack(AudioTrackInfo track)
    {
        // A null track is only logged, for example when currentAudioTrackUrl has no entry in
        // audioTracks.
        if(track == null)
        {
            Logger.error(logTag, "switchAudioTrack,  audioTrackPlayInfo is null");
        }
        else if(nativePlayer != null)
        {
            if(track.trackId == -1)
            {
                int trackId = nativePlayer.addAudioTrack(track.trackUrl);
                // On a failed add the id stays -1, so the next call tries the add again.
                if(trackId < 0)
                {
                    Logger.error(logTag, "switchAudioTrackForURL, addAudioTrack failed, trackUrl:" + track.trackUrl);
                    return;
                }
                track.trackId = trackId;
            }
            int ret = nativePlayer.switchAudioTrack(track.trackId);
            if(ret < 0)
            {
                Logger.error(logTag, "switchAudioTrackForURL, switchAudioTrack failed, trackID:" + track.trackId);
            }
        }
        else
        {
            // Without a native player the choice is kept in audioTracks and currentAudioTrackUrl,
            // and openPlayerByURL applies it.
            Logger.info(logTag, "switchAudioTrackForURL,  mNativePlayer is null, switch audiotrack later");
        }
    }

    @Override
    public void setLoopback(boolean bIsLoop, long nStartPositionMs, long nEndPostionMs)
    {
        Logger.info(logTag, "setLoopback:" + bIsLoop + "loopStartPosition:" + nStartPositionMs + "loopEndPosition:"
                + nEndPostionMs);
        // The loop settings are stored for the next open and also sent at once as parameter 17
        // when a native player exists.
        loopStartPosition = nStartPositionMs;
        loopEndPosition = nEndPostionMs;
        this.loopbackEnabled = bIsLoop;
        if(nativePlayer != null)
        {
            try
            {
                nativePlayer.setExtraIntegerParameters(17,
                        bIsLoop ? 1 : 0, nStartPositionMs, nEndPostionMs);
            }
            catch(Exception e)
            {
                Logger.exception(logTag, e);
            }
        }
    }

    private boolean loopbackSeekToStart = false;

    @Override
    public void setSeekToStartTimeAndLoopBack(boolean bIsLoop, long nStartPositionMs, long nEndPostionMs)
    {

        Logger.info(logTag, "setSeekToStartTimeAndLoopBack:" + bIsLoop + "loopStartPosition:" + nStartPositionMs
                + "loopEndPosition:" + nEndPostionMs);
        loopStartPosition = nStartPositionMs;
        loopEndPosition = nEndPostionMs;
        this.loopbackEnabled = bIsLoop;
        // This flag makes applyConfigParameters use the seek-to-start loop call instead of
        // parameter 17 on later opens.
        this.loopbackSeekToStart = true;
        if(nativePlayer != null)
        {
            try
            {
                nativePlayer.setSeekToStartTimeAndLoopBack(bIsLoop, nStartPositionMs, nEndPostionMs);
            }
            catch(Exception e)
            {
                Logger.exception(logTag, e);
            }
        }
    }

    @Override
    public boolean isOutputMute()
    {
        return outputMute;
    }

    @Override
    public String getStreamDumpInfo()
    {
        String infoStr = null;

        if(nativePlayer != null)
        {
            try
            {
                // Returns null without a native player, when the dump is null, or on any
                // exception; otherwise the UTF-8 text is trimmed.
                byte[] info = nativePlayer.getStreamDumpInfo();
                if(info != null)
                {
                    infoStr = new String(info, "UTF-8").trim();
                    if(!TextUtils.isEmpty(infoStr))
                    {
                        Logger.info(logTag, "getStreamDumpInfo()=" + infoStr);
                    }
                }
            }
            catch(Throwable e)
            {
                Logger.exception(logTag, e);
            }
        }

        return infoStr;
    }

    @Override
    public void setCgiDurationMs(long len)
    {
    }

    @Override
    public void setCgiVideoHW(int width, int height)
    {

    }

    @Override
    public void setHttpHeader(Map<String, String> header)
    {
        // Headers are only stored here and sent at the next open by applyHttpHeaders; reset does
        // not clear them.
        this.httpHeaders = header;

    }

    private void applyHttpHeaders()
    {
        // Nothing is sent without a native player or when the map is null or empty.
        if(nativePlayer == null || httpHeaders == null || httpHeaders.size() <= 0)
        {
            return;
        }

        Iterator iter = httpHeaders.entrySet().iterator();
        while(iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            Logger.info(logTag, "header : key ==" + entry.getKey().toString());
            // Each entry becomes its own parameter 33 call, with key and value in the first two
            // slots and the last two empty.
            nativePlayer.setExtraStringParameters(
                    33,
                    entry.getKey().toString(), entry.getValue().toString(), "", "");
        }
    }

    @Override
    public long getOpenFileTimeMs()
    {
        long lTime = 0;
        try
        {
            // Reads native parameter 65. Zero or less, a missing native player or any exception
            // all give 0.
            lTime = nativePlayer.getLongParam(65);
            if(lTime > 0)
            {
                return lTime;
            }
        }
        catch(Throwable e)
        {
            Logger.exception(logTag, e);
        }
        return 0;
    }
    
    private void prepareDrm(Object drmTokenAndUrl)
    {
        // A payload that is not a byte array is ignored. Otherwise the scheme is chosen from the
        // bytes, a DRM controller is created, and its listener later posts success or failure back
        // to the handler.
        if (drmTokenAndUrl instanceof byte[])
        {
            // 1: Widevine, 2: ChinaDRM
            int mDRMType = 1;
            
            // Scheme detection decodes with the platform default charset. A payload containing
            // "chinadrm" selects scheme 2, and anything else scheme 1.
            String str = new String((byte[]) drmTokenAndUrl);
            if (str.contains("chinadrm"))
            {
                mDRMType = 2;
            }

            DrmController drm = null;
            int errCode = 0;
            
            try
            {
                // Scheme 1 gets a full DRM controller and scheme 2 the dummy one; an
                // UnsupportedDrmException leaves drm null and gives 112202.
                if ( mDRMType == 1 )
                {
                    drm = DrmFactory.createDrm();
                }
                else
                {
                    drm = DrmFactory.createDummyDrm();
                }
            }
            catch (UnsupportedDrmException e)
            {
                Logger.exception(logTag, e);
            }

            if (drm == null )
            {
                Logger.error(logTag, "unsupport drm, DRM scheme type:" + mDRMType);
                errCode = 112202;
            }
            else
            {
                drmSession = drm;
                
                drm.setHighSecurity(true);
                drm.setUserAgent(drmServerUrl);
                drm.setLicenseUrl(drmToken);
                // The listener only posts messages, so setupMediaCrypto and failure handling run
                // on the handler thread whatever thread the controller calls from.
                drm.setListener(new DrmController.DrmListener()
                {
                    
                    @Override
                    public void onReady()
                    {
                        MessageUtils.sendMessage(eventHandler, EV_PLAYER_MEDIA_DRM_TOKEN_APPLIED, 0, 0, null);
                    }
                    
                    @Override
                    public void onError(Exception e)
                    {
                        MessageUtils.sendMessage(eventHandler, EV_PLAYER_MEDIA_DRM_TOKEN_FAILED, 0, 0, null);
                    }
                });
                
                String Mime = null;
                // The MIME type is derived from native parameter 9 with the same mapping as
                // getDecodeCap, and is used only for scheme 2.
                switch((int) nativePlayer.getLongParam(9))
                {
                case 1:
                    Mime = "video/avc";
                    break;

                case 3:
                    Mime = "video/hevc";
                    break;

                case 6:
                    Mime = "video/dolby-vision";
                    break;
                default:
                	break;
                }

                try
                {
                	// Scheme 1 opens a session with the UTF-8 payload; scheme 2 passes the payload
                	// and the MIME type to setProperty. Any exception gives 112201.
                	if ( mDRMType == 1 )
	                {
	                	drm.openSession(new String ((byte[]) drmTokenAndUrl, Charset.forName("UTF-8")));
	                }
	                else if ( mDRMType == 2 )
	                {
	                	drm.setProperty(new String ((byte[]) drmTokenAndUrl, Charset.forName("UTF-8")),Mime );
	                }
                }
                catch(Exception e)
                {
                    Logger.exception(logTag, e);
                    errCode = 112201;
                }
            }
            // The scheme is recorded even on failure; setupMediaCrypto passes it to the native
            // player with the crypto object.
            drmSchemeType = mDRMType;
            // Either error code is reported with the last position and the player stops; on
            // success the listener decides the next step.
            if(errCode != 0)
            {
                notifyEvent(errCode, (int) lastPositionMs, errCode, null);
                try
                {
                    doStop();
                }
                catch(Exception e)
                {
                    Logger.exception(logTag, e);
                }
            }
        }
    }
    
    private void setupMediaCrypto()
    {
        // Without a DRM session nothing happens, and EV_PLAYER_MEDIA_DRM_TOKEN_APPLIED still sets
        // drmState to 1.
        if(drmSession != null)
        {
            MediaCrypto crypto = null;
            try
            {
                crypto = drmSession.getMediaCrypto();
            }
            catch(IllegalAccessException e)
            {
                Logger.exception(logTag, e);
            }

            // A missing MediaCrypto, or an IllegalAccessException, reports 112203 and stops the
            // player.
            if(crypto == null)
            {
                Logger.error(logTag, "create mediacrypto err.");
                notifyEvent(112203, (int) lastPositionMs, 0, null);
                try
                {
                    doStop();
                }
                catch(Exception e)
                {
                    Logger.exception(logTag, e);
                }
            }
            else
            {
                mediaCrypto = crypto;
                // The crypto object and scheme type go to the native player so it can decode the
                // protected stream.
                nativePlayer.setMediaCrypto(mediaCrypto, drmSchemeType);
            }
        }
    }

    @Override
    public void setDrmInfo(String serverUrl, String token)
    {
        // Must be called before openPlayerByURL, since the open path reads drmToken to choose
        // surface, audio and decoder settings; reset clears both values.
        drmServerUrl = serverUrl;
        drmToken = token;
    }

    @Override
    public void setHeadPhonePlug(int type, boolean plug)
    {
        if(nativePlayer != null)
        {
            nativePlayer.setHeadPhonePlug(type, plug);
        }
    }

    @Override
    public void setMonetProcess(MonetProcess monet)
    {
        // Setting the same process again does nothing. A new process gets monetCallback, so its
        // onReady can attach the surface later.
        if(monetProcess == monet)
        {
            Logger.info(logTag, "setMonetProcess,  set same process and return");
            return;
        }
        monetProcess = monet;
        if(monetProcess != null)
        {
            monetProcess.setListener(monetCallback);
            // 检查当前的播放状态，如果在播放，直接给monet设置data size和surface
            if(playerState == 10003 || playerState == 10004
                    || playerState == 10005)
            {
                // In prepared, started or paused states the process gets the current size and
                // stored codec parameters at once, and if it is already running it also gets the
                // view and hands its surface to the native player.
                Logger.info(logTag, "setMonetProcess,  need updateDataSize, width:" + videoWidth + ", height:"
                        + videoHeight);
                monetProcess.setSize(videoWidth, videoHeight);
                monetProcess.setProcessParams(mediaCodecParam1, mediaCodecParam2, mediaCodecParam3,
                        mediaCodecParam4, mediaCodecParam5, mediaCodecParam6);
                if(monetProcess.isRunning())
                {
                    monetProcess.setPlayer(renderView);
                    updateProcessSurfaceToNative();
                }
            }
        }
    }

    @Override
    public void setNextDataSource(String strUrl)
    {
        if(nativePlayer != null)
        {
            nativePlayer.setNextDataSource(strUrl);
        }
    }

    /***
     * @param what 通知类型
     * @param arg1 参数一
     * @param arg2 参数二
     * @param o    通知内容对象
     */
    private void notifyEvent(int what, int arg1, int arg2, Object o)
    {
        try
        {
            // Exceptions thrown by the registered callback are logged and kept from the handler
            // thread, so later events still run.
            if(playerCallBack != null)
            {
                playerCallBack.onEvent(what, arg1, arg2, o);
            }
        }
        catch(Throwable e)
        {
            Logger.exception(logTag, e);
        }
    }

    /***
     * @param key key
     * @return value
     */
    private int getIntParam(int key)
    {
        Logger.info(logTag, "getIntParam: " + key);
        // Returns 0 when idle, preparing or stopped; applyRenderParams relies on 0 to skip setting
        // the ratio.
        if(nativePlayer != null && playerState != 10001
                && playerState != 10002 && playerState != 10007)
        {
            return (int) nativePlayer.getLongParam(key);
        }
        else
        {
            return 0;
        }
    }

    private boolean initDecoder()
    {
        // 如果Monet进程Prepared完成，设置Monet角色
        if(monetProcess != null && monetProcess.isPrepared())
        {
            // A prepared MonetProcess takes priority: it gets the view, and its surface goes to
            // the native player.
            Logger.info(logTag, "initDecoder , set RenderSurface and set process surface to player ");
            monetProcess.setPlayer(renderView);
            updateProcessSurfaceToNative();
            return true;
        }
        // 如果Surface有效，则更新VideoSurface
        else if(renderView != null)
        {
            // Without Monet, a view gets a surface built once and reused across calls.
            Logger.info(logTag, "initDecoder view is not null ");
            if(videoSurface == null)
            {
                videoSurface = createSurface(renderView);
            }
            if(nativePlayer != null)
            {
                nativePlayer.setVideoSurface(videoSurface);
                return true;
            }
            
        }
        // The result is always true; a missing view or native player is not treated as a failure.
        return true;
    }

    private void applyRenderParams(RenderSurface d_view)
    {
        if(d_view != null)
        {
            // Native parameters 48 and 49 set the view's ratio only when both are non-zero; in
            // idle, preparing or stopped states both read as 0.
            int width = getIntParam(48);
            int height = getIntParam(49);
            if(width != 0 && height != 0)
            {
                d_view.setRadio(width, height);
            }
        }

        if(d_view != null)
        {
            // The fixed size is always taken from the current video size, which may already be
            // swapped by rotation.
            d_view.setFixedSize(videoWidth, videoHeight);
        }
    }

    private Surface createSurface(RenderSurface renderSurface)
    {
        Surface surface = null;
        try
        {
            // readyRender runs before the render object is read, so the object returned belongs to
            // the ready surface.
            renderSurface.readyRender();

            Object mRenderObject = renderSurface.getRenderObject();

            // A SurfaceHolder gives its own Surface, a SurfaceTexture is wrapped in a new Surface
            // on API 15 and later, and a Surface is used as is; anything else gives null.
            if(null != mRenderObject && mRenderObject instanceof SurfaceHolder)
            {
                surface = ((SurfaceHolder) mRenderObject).getSurface();
            }
            else if(null != mRenderObject && mRenderObject instanceof SurfaceTexture
                    && Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                surface = new Surface(((SurfaceTexture) mRenderObject));
            }
            else if(null != mRenderObject && mRenderObject instanceof Surface)
            {
                surface = (Surface) mRenderObject;
            }
        }
        catch(Exception e)
        {
            Logger.exception(logTag, e);
        }
        return surface;
    }

    private void updateRenderView(RenderSurface dispView)
    {
        Logger.info(logTag, "updateRenderSurface, dispView is null: " + (dispView == null) + ", mState:" + playerState);
        // With Monet active the native surface is left alone, because it comes from the process
        // through updateProcessSurfaceToNative.
        if(null != monetProcess)
        {
            Logger.info(logTag, "updateRenderSurface,  not set process surface to player ");
        }
        else
        {
            renderView = dispView;
            try
            {
                if(renderView != null)
                {
                    // A new Surface is built on every call, unlike attachRenderSurface and
                    // initDecoder, which reuse videoSurface.
                    videoSurface = createSurface(renderView);
                    Logger.info(logTag, "About to change display view!! surface is null:" + (videoSurface == null));
                    if(videoSurface != null && !videoSurface.isValid())
                    {
                        Logger.error(logTag, "mVideoSurface is invalid");
                    }
                }
                // A null view or a null surface detaches the native surface and clears
                // videoSurface. Callers check nativePlayer before calling.
                if(videoSurface != null && dispView != null)
                {
                    nativePlayer.setVideoSurface(videoSurface);
                }
                else
                {
                    nativePlayer.setVideoSurface(null);
                    videoSurface = null;
                }
            }
            catch(Exception e)
            {
                Logger.exception(logTag, e);
            }
        }
    }

    private void updateProcessSurfaceToNative()
    {
        if(monetProcess == null)
        {
            Logger.error(logTag, "updateProcessSurfaceToNative, mMonetProcess is null, mState:" + playerState);
        }
        else
        {
            Logger.info(logTag, "updateProcessSurfaceToNative, mState:" + playerState);
            Object mProcessSurface = monetProcess.getSurface();
            // A Surface from the process is used directly, and a SurfaceTexture is wrapped below;
            // any other object leaves the native surface detached.
            Surface mNewSurface = mProcessSurface instanceof Surface ? (Surface) mProcessSurface : null;

            try
            {
                // Process surface is SurfaceTexture
                if(mProcessSurface != null && mProcessSurface instanceof SurfaceTexture)
                {
                    mNewSurface = new Surface(((SurfaceTexture) mProcessSurface));
                    Logger.info(logTag, "About to setProcessRenderSurface surface is null:" + (mNewSurface == null));
                    if(mNewSurface != null && !mNewSurface.isValid())
                    {
                        Logger.error(logTag, "process surface is invalid");
                    }
                }

                if(null == mNewSurface)
                {
                    nativePlayer.setVideoSurface(null);
                }
                nativePlayer.setVideoSurface(mNewSurface);
            }
            catch(Exception e)
            {
                Logger.exception(logTag, e);
            }
        }
    }

    @Override
    public void setConfigMap(String key, String value)
    {
        // Only the "offline" key is recognised and its value is ignored; it lets software HEVC
        // skip the level check until reset clears it.
        if ("offline".equals(key))
        {
            offlinePlayback = true;
        }
    }

    @Override
    public int getPlayerBufferingPayload()
    {
        if(nativePlayer != null)
        {
            return nativePlayer.getPlayerBufferingPayload();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public int captureImageInTime(String savePath, int format, int width, int height, int quality, int rotation,
            long timeStamp)
    {
        int id = -1;
        // A TextureView on API 14 or later is captured through ImageCapturer with captureCallback;
        // any other view, or none, uses the native capture.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && renderView != null
                && renderView.getCurrentDisplayView() != null
                && renderView.getCurrentDisplayView() instanceof TextureView)
        {
            Logger.info(logTag, "CaptureImageWithPosition, get textureview bitmap ");
            id = ImageCapturer.getInstance(context).captureFromTextureView(captureCallback,
                    renderView.getCurrentDisplayView(), savePath, format, getCurrentPositionMs(), width,
                    height, quality);
        }
        else
        {
            if(nativePlayer != null)
            {
                // A negative native capture id returns -1 and no capture is started.
                id = nativePlayer.initImageCapture(savePath, format);
                if(id < 0)
                {
                    Logger.error(logTag, "CaptureImageWithPosition, app id failed ");
                    id = -1;
                }
                else
                {
                    // The last argument is 1 when the enable_capture_use_libyuv config is on and 0
                    // otherwise.
                    if(TVKMediaPlayerConfig.PlayerConfig.enable_capture_use_libyuv.getValue())
                    {
                        nativePlayer.captureImage(id, getCurrentPositionMs(), width, height, "", quality,
                                rotation, timeStamp, 1);
                    }
                    else
                    {
                        nativePlayer.captureImage(id, getCurrentPositionMs(), width, height, "", quality,
                                rotation, timeStamp, 0);
                    }
                }
            }
        }

        return id;
    }

    /**
     * Resume playback
     */
    private void resumePlayback()
    {
        // Resume works only from paused. A non-zero native result throws and leaves the state at
        // 10005.
        if(playerState != 10005)
        {
            Logger.error(logTag, "resume, state error, state: " + playerState);
            return;
        }

        if(nativePlayer.resume() != 0)
        {
            throw throwUnchecked(new Exception("resume failed!!"));
        }
        playerState = 10004;
    }

    /**
     * Start playback for the first time
     */
    private synchronized void startPlayback()
    {
        // The method is synchronized, so start, updateRenderSurface and the surface callback
        // cannot run it at the same time. From prepared it sizes Monet, attaches the surface,
        // applies render parameters and starts; otherwise it delegates to resumePlayback.
        if(playerState == 10003)
        {
            if(null != monetProcess)
            {
                monetProcess.setSize(videoWidth, videoHeight);
            }
            initDecoder();
            applyRenderParams(renderView);

            // Perform start operation
            if(nativePlayer.start() != 0)
            {
                // A failed native start throws and leaves the state at 10003, so start can be
                // called again.
                throw throwUnchecked(new Exception("start failed!!"));
            }

            playerState = 10004;
        }
        else
        {
            resumePlayback();
        }
    }

    @Override
    public int updateDataProperty(String strUrl)
    {
        // Data properties are updated only with a non-empty URL and a live native player that is
        // neither idle, stopping nor stopped; otherwise 0 is returned.
        if(!TextUtils.isEmpty(strUrl)
                && nativePlayer != null
                && (playerState != 10001 && playerState != 10006)
                && playerState != 10007)
        {
            return nativePlayer.updateDataProperty(strUrl);
        }
        else
        {
            return 0;
        }
    }

    private void reset()
    {
        Logger.info(logTag, "reset ");
        // The state becomes idle first, so calls made during teardown see an idle player.
        playerState = 10001;

        // nativePlayer is nulled before release, so other methods stop reaching the native player
        // while it is released.
        TVKPlayerNativeWrapper tmpM = nativePlayer;
        nativePlayer = null;

        if(tmpM != null)
        {
            tmpM.reset();
            tmpM.release();
        }
        // The Monet process is stopped and dropped; a caller must set it again for the next open.
        if(null != monetProcess)
        {
            monetProcess.stop();
            monetProcess = null;
        }
        
        if (audioCapabilityLogic != null)
        {
            audioCapabilityLogic.release();
            audioCapabilityLogic = null;
        }

        try
        {
            // Releasing the handler thread drops pending timeout messages with it; the next open
            // starts a new thread.
            if(handlerThread != null)
            {
                ThreadManager.getInstance().releaseHandlerThread(handlerThread, eventHandler);
                handlerThread = null;
            }
        }
        catch(Throwable e)
        {

        }
        eventHandler = null;
        audioTracks.clear();
        currentAudioTrackUrl = null;

        videoRotation = -1;
        codecFormat = -1;
        surfaceRotationNeeded = false;
        surfaceRotated = false;

        // The player callback is cleared, so it must be set again before the next open. Extras,
        // headers, speed, mute, gain, loop range, duration, position and video size are not
        // cleared here and carry over.
        playerCallBack = null;
        startWhenSurfaceReady = false;
        readyNotified = false;

        // The surface callback is detached before the view is dropped, so a later surface creation
        // cannot start a player that has been reset.
        if(renderView != null)
        {
            renderView.removeSurfaceCallBack(surfaceCallback);
            renderView = null;
        }
        videoSurface = null;

        forcedDecoderMode = 0;

        videoFrameType = PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_NONE;
        pcmOutputType = PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_NONE;
        offlinePlayback = false;

        // Clearing stopRequested lets stopWithTimeout stop the next playback.
        synchronized(stopLock)
        {
            stopRequested = false;
        }
        
        drmState = 0;
        drmToken = null;
        drmServerUrl = null;
        
        // The DRM session is closed and released, and the token, URL, state and scheme are
        // cleared, so each open needs setDrmInfo again.
        if(drmSession != null)
        {
            drmSession.closeSession();
            drmSession.release();
            drmSession = null;
        }
        drmSchemeType = 0;
    }

    /**
     * Throws a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at each call site, so a checked exception escapes with
        // no throws clause; no value is ever returned.
        throw (T) thrown;
    }
}
