/*
 * Wraps a native player wrapper behind the ITVKPlayerBaseNew interface, turning native callbacks
 * into numbered listener events and keeping its own lifecycle state in playerState. openPlayer
 * creates the wrapper and an event HandlerThread, replays cached parameters, sets the data source
 * and optionally the surface, then calls prepareAsync. Native events arrive on
 * nativeCallback.onEvent, are posted to PlayerEventHandler on that thread, and are translated
 * there into event ids for the PlayerEventListener; fatal errors and timeouts end in resetPlayer,
 * which releases the wrapper, recycles the thread, clears the event listener and returns to
 * INITED. Settings made before open (extra parameters, headers, speed, mute, gain, loopback, audio
 * track, DRM URLs) are kept in fields and pushed by applyPlayerParams on each open. When a license
 * URL is set, a DRM session is opened from a native event payload and the prepared notification
 * waits until the session yields a MediaCrypto.
 */
package com.tencent.qqlive.multimedia.tvkplayer.player.self;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCrypto;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Surface;

import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.CpuUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ThreadManager;
import com.tencent.qqlive.multimedia.tvkplayer.drm.drm.UnsupportedDrmException;
import com.tencent.qqlive.multimedia.tvkplayer.drm.DrmFactory;
import com.tencent.qqlive.multimedia.tvkplayer.drm.DrmController;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase.PLAYER_AVFRAME_TYPE;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBaseNew;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.capability.CodecCapability;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative.ITVKPlayerNativeCallBack;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative.TVKPlayerNativeWrapper;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative.TVKVideoFrameParams;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public
class
SelfPlayerAdapter
        implements
        ITVKPlayerBaseNew
{
    /**
     * openPlayer appends "_<playerId>[TVKPlayerAdapterNew.java]" to this tag once the native
     * player id is known, so later log lines carry the id.
     */
    String
            logTag = "MediaPlayerMgr";
    /**
     * Created in openPlayer on a looper from ThreadManager and set back to null by resetPlayer;
     * native events, the buffering and prepare timeouts and the DRM listener results are all
     * posted to it.
     */
    private Handler
            eventHandler;//引擎事件处理线程
    /**
     * These ids are compared with msg.what, which nativeCallback.onEvent fills with the native
     * event id unchanged; ids with no constant (8 to 12, 18 to 22) are matched as bare numbers in
     * the switch.
     */
    private static final
    int
            PREPARED = 0;
    private static final
    int
            COMPLETED = 1;
    private static final
    int
            SEEK_COMPLETED = 2;
    private static final
    int
            SIZE_CHANGE = 3;
    private static final
    int
            ERROR_UNKNOWN = 50;//未知错误

    private static final
    int
            START_BUFFERING = 6;
    private static final
    int
            ENDOF_BUFFERING = 7;
    private static final
    int
            PLAYER_EV_SUB_FINISH = 13;
    private static final
    int
            PLAYER_EV_SUB_ERROR = 14;
    private static final
    int
            PLAYER_EV_SKIP_LOTS_OF_FRAMES = 15;
    private static final
    int
            PLAYER_EV_READY_SWITCH_DEF = 16;
    private static final
    int
            PLAYER_EV_CHANGED_SWITCH_DEF = 17;
    private static final
    int
            EV_PLAYER_ABLOOPBACK_CHANGED = 24;
    private static final
    int
            EV_PLAYER_LOOPBACK_END_ONE_LOOP = 25;
    private static final
    int
            EV_PLAYER_LOOPBACK_START_ONE_LOOP = 26;
    private static final
    int
            EV_PLAYER_VIDEO_DEC_MODE_CHANGE = 30;
    private static final
    int
            EV_PLAYER_SkipTooManyFramesInTime = 31;
    private static final
    int
            PLAYER_BASE_INFO_HLS_M3U8_TAG = 32;
    private static final
    int
            EV_PLAYER_ERR_FAILED = 33;
    private static final
    int
            EV_PLAYER_ERR_FLOW = 34;
    private static final
    int
            EV_PLAYER_ERR_CONNECT_FAILED = 35;
    private static final
    int
            EV_PLAYER_ERR_FELL_DEF_HD = 36;
    private static final
    int
            EV_PLAYER_APPEND_VID_EOF = 43;//流拼接结束
    private static final
    int
            EV_PLAYER_APPEND_VID_START = 44;//流拼接开始
    private static final
    int
            EV_PLAYER_READY_SWTICH_AUDIO_TRACK = 45;//准备替换音轨
    private static final
    int
            EV_PLAYER_SWTICH_AUDIO_TRACK_DONE = 46;//替换音轨完成
    private static final
    int
            EV_PLAYER_SWTICH_AUDIO_TRACK_FAIL = 47;//替换音轨失败
    private static final
    int
            EV_PLAYER_URL_ERROR = 51;
    private static final
    int
            EV_PLAYER_OPEN_FAILED = 53;
    private static final
    int
            EV_NET_ERROR = 52;
    private static final
    int
            EV_PLAYER_ERR_TIMEOUT = 54;

    private static final
    int
            EV_PLAYER_STREAM_ERR = 56;

    private static final
    int
            PLAYER_DECODER_FAIL_OPEN = 60;
    /**
     * Besides any native event with this id, the START_BUFFERING case posts it to the same handler
     * as a delayed local timeout, so both take the same stop-and-reset path.
     */
    private static final
    int
            PLAYER_BUFFER_TIMEOUT = 61;
    private static final
    int
            EV_PLAYER_SYS_CLOCK_BIG_JUMP = 62;
    /**
     * Posted by openPlayer prepareTimeout ms after prepareAsync; the PREPARED case removes it, so
     * it only fires when prepared never arrives.
     */
    private static final
    int
            PLAYER_PREPARED_TIMEOUT = 63;
    private static final
    int
            PLAYER_RENDER_INIT_FAIL = 64;
    private static final
    int
            ENGINE_EV_DRM_NOTIFY_INFO = 40;
    /**
     * Not sent by the native layer here: drmListener.onReady posts this id, and
     * ENGINE_EV_DRM_ERROR below comes from drmListener.onError, onto the same handler as native
     * events.
     */
    private static final
    int
            ENGINE_EV_DRM_COMPLETED = 74565;
    private static final
    int
            ENGINE_EV_DRM_ERROR = 74566;
    /**
     * Cache of every parameter passed to setExtraParameters, keyed by id, created on first use; a
     * second call with the same id replaces the entry, and applyPlayerParams replays all entries
     * on each open because every open builds a new native wrapper.
     */
    private
    SparseArray<ExtraParam>
            extraParams;
    /**
     * One cached parameter. applyPlayerParams checks getKind(): kind 0 is replayed through
     * setExtraIntegerParameters with value, param1 and param2, kind 1 through
     * setExtraStringParameters with the four strings; entries of any other kind are skipped.
     */
    private static
    class
    ExtraParam
    {
        private
        int
                kind;//参数类型，0是int型，1是string型
        public
        int
                value;//提供给setExtraIntegerParameters接口使用
        /**
         * Second argument to setExtraIntegerParameters; for id 17 setLoopback passes the loop
         * start position here.
         */
        public
        long
                param1;
        long
                param2;
        public
        String
                stringParam1, stringParam2, stringParam3, stringParam4;
        /**
         * Sets kind 0, so an entry built here is always replayed through the integer path.
         */
        ExtraParam( int value, long param1, long param2 )
        {
            this.value = value;
            this.param1 = param1;
            this.param2 = param2;
            this.kind = 0;//int型参数
        }
        int
        getKind()
        {
            return kind;
        }
    }

    /**
     * 播放事件派发
     */
    private
    class
    PlayerEventHandler
            extends
            Handler
    {
        public
        PlayerEventHandler( Looper looper )
        {
            super( looper );
        }
        /**
         * Runs on the handler thread from openPlayer, so all state changes caused by native events
         * happen here while the public methods run on whatever thread calls them. Each case maps a
         * native id to a listener event id, for example native 8 to 26, 11 to 28 and 18 to 30;
         * cases that end playback set STOPED and then call resetPlayer.
         */
        @Override
        public
        void
        handleMessage( Message msg )
        {
            Logger.i( logTag ,
                    "mNativeCallback, id: " + msg.what + ", param1: " + msg.arg1 + ", param2: " +
                            msg.arg2 );
            switch( msg.what )
            {
                case PREPARED://引擎的prepared回调
                    Logger.i( logTag ,
                            "mNativeCallback handle EV_PLAYER_PREPARED, width: " + msg.arg1 +
                                    ", height: " + msg.arg2 );
                    // Prepared is honoured only while preparing; a late prepared after stop or
                    // reset finds another state and is dropped, so no stale event 2 reaches the
                    // listener.
                    if( TVK_MEDIA_PLAYER_STATE_IDLE_PREPARING != playerState )
                    {
                        Logger.i( logTag ,
                                "mNativeCallback handle EV_PLAYER_PREPARED state error : " +
                                        playerState );
                        return;
                    }
                    // START_PREPARED is the state start() needs before it will run, and the state
                    // that makes startPlayer call initDecoder and start instead of resume.
                    playerState = TVK_MEDIA_PLAYER_STATE_START_PREPARED;
                    videoWidth = msg.arg1;
                    videoHeight = msg.arg2;
                    try
                    {
                        if( null != nativePlayer )
                        {
                            // Duration and codec type are read now because later checks need them:
                            // videoCodecType from long param 9 drives the hardware and software
                            // capability tests below, canUseMediaCodec and isDecodeAllowed.
                            duration = nativePlayer.getDuration();
                            videoCodecType = (int)nativePlayer.getLongParam( 9 );
                        }
                    }
                    catch( Exception e )
                    {
                        Logger.printException( logTag , e );
                    }

                    // Asks the same getDecodeCap the native layer uses, first for hardware (kind
                    // 2) and then for software (kind 1); only when both refuse is playback
                    // abandoned.
                    boolean canUseHardDecode =
                            nativeCallback.getDecodeCap( 2 , videoCodecType , videoWidth , videoHeight );
                    if( !canUseHardDecode &&
                            !nativeCallback.getDecodeCap( 1 , videoCodecType , videoWidth , videoHeight ) )
                    {
                        // Codec type 3, mapped to video/hevc elsewhere here, reports 112108 and
                        // other codecs report 112105, each with lastPosition as param1; stopPlayer
                        // then stops the native player and resets, and its exception if the state
                        // is already STOPED or INITED is logged.
                        if( videoCodecType == 3 )//VIDEO_CODEC_H265:
                        {
                            Logger.e( logTag ,
                                    "soft and hw not support position: " + lastPosition + "switch h264" );
                            notifyListener( 112108 , (int) lastPosition , 0 , null );
                            try
                            {
                                stopPlayer();
                            }
                            catch( Exception e )
                            {
                                Logger.printException( logTag , e );
                            }
                        }
                        else
                        {
                            Logger.e( logTag , "soft and hw not support position: " + lastPosition );
                            notifyListener( 112105 , (int) lastPosition , 0 , null );
                            try
                            {
                                stopPlayer();
                            }
                            catch( Exception e )
                            {
                                Logger.printException( logTag , e );
                            }
                        }
                    }
                    else if( !TextUtils.isEmpty( licenseUrl ) && drmState == 1
                            || TextUtils.isEmpty( licenseUrl ) )
                    {
                        notifyListener( 2 , 0 , 0 , null );
                    }

                    // Prepared arrived, so the pending prepare timeout from openPlayer is
                    // cancelled; the same config flag gates both posting and removal.
                    if( eventHandler != null &&
                            TVKMediaPlayerConfig.PlayerConfig.selfplayer_prepared_timeout_enable.getValue() )
                    {
                        eventHandler.removeMessages( PLAYER_PREPARED_TIMEOUT );
                    }
                    break;
                case COMPLETED://播放完成
                    Logger.i( logTag , "ISelfMediaPlayerCallBack handle EV_PLAYER_COMPLETED" );
                    // Sending event 0 and resetting only when not already STOPED keeps a stop that
                    // raced with completion from reporting completion. resetPlayer leaves INITED
                    // and clears eventCallback, so later events reach no listener.
                    if( TVK_MEDIA_PLAYER_STATE_STOPED != playerState )
                    {
                        playerState = TVK_MEDIA_PLAYER_STATE_STOPED;
                        notifyListener( 0 , msg.arg1 , msg.arg2 , null );
                        resetPlayer();
                    }
                    break;
                case SEEK_COMPLETED://seek完成
                    Logger.i( logTag , "handle EV_PLAYER_SEEK_COMPLETED" );
                    // seekTo only hands the request to the native player; this case is where the
                    // listener learns the seek actually finished.
                    notifyListener( 1 , msg.arg1 , msg.arg2 , null );
                    break;
                case SIZE_CHANGE://画面宽高变化
                    videoWidth = msg.arg1;
                    videoHeight = msg.arg2;
                    Logger.i( logTag ,
                            "ISelfMediaPlayerCallBack handle EV_PLAYER_SIZE_CHANGE, width: " +
                                    videoWidth + ", height: " + videoHeight );
                    notifyListener( 3 , videoWidth , videoHeight , null );
                    break;
                case START_BUFFERING:
                    Logger.i( logTag ,
                            "ISelfMediaPlayerCallBack handle EV_PLAYER_START_BUFFERING " );
                    notifyListener( 21 , msg.arg1 , msg.arg2 , null );
                    // Each buffering start re-arms a single timeout. If no end-of-buffering
                    // arrives within buffer_timeout_1080 s, PLAYER_BUFFER_TIMEOUT stops the
                    // player.
                    if( eventHandler != null && TVKMediaPlayerConfig.PlayerConfig.buffer_timeout_1080.getValue() > 0 )
                    {
                        eventHandler.removeMessages( PLAYER_BUFFER_TIMEOUT );
                        // The config value is in seconds and is multiplied by 1000L as a long, for
                        // example 30 gives a delay of 30000 ms; removeMessages just before keeps
                        // at most one timeout pending.
                        MessageUtils.sendMessageDelayed( eventHandler , PLAYER_BUFFER_TIMEOUT , 0 , 0 ,
                                System.currentTimeMillis() , TVKMediaPlayerConfig.PlayerConfig.buffer_timeout_1080.getValue() * 1000L );
                    }
                    break;
                case ENDOF_BUFFERING:
                    Logger.i( logTag , "ISelfMediaPlayerCallBack handle EV_PLAYER_ENDOF_BUFFERING " );
                    notifyListener( 22 , msg.arg1 , msg.arg2 , null );
                    // Buffering ended in time, so the pending timeout is dropped; pause does the
                    // same so a paused player never times out.
                    if( eventHandler != null && TVKMediaPlayerConfig.PlayerConfig.buffer_timeout_1080.getValue() > 0 )
                    {
                        eventHandler.removeMessages( PLAYER_BUFFER_TIMEOUT );
                    }
                    break;
                case 8:
                    Logger.i( logTag , "ISelfMediaPlayerCallBack handle EV_PLAYER_NOMORE_DATA " );
                    notifyListener( 26 , msg.arg1 , msg.arg2 , null );
                    break;
                case 9:
                    try
                    {
                        // The native payload is decoded as UTF-8 text before forwarding as event
                        // 27; a null payload sends no event at all.
                        if( msg.obj != null )
                        {
                            notifyListener( 27 , msg.arg1 , msg.arg2 , new String( (byte[]) msg.obj , "UTF-8" ) );
                        }
                    }
                    catch( UnsupportedEncodingException e )
                    {
                        Logger.printException( logTag , e );
                    }
                    break;
                case 10:
                    // Same teardown as COMPLETED but reported to the listener as event 4.
                    Logger.i( logTag , "ISelfMediaPlayerCallBack handle EV_PLAYER_COMPLETED" );
                    if( TVK_MEDIA_PLAYER_STATE_STOPED != playerState )
                    {
                        playerState = TVK_MEDIA_PLAYER_STATE_STOPED;
                        notifyListener( 4 , msg.arg1 , msg.arg2 , null );
                        resetPlayer();
                    }
                    break;
                case 11:
                    Logger.i( logTag , "handle EV_PLAYER_SWITCH_URL " );
                    notifyListener( 28 , msg.arg1 , msg.arg2 , null );
                    break;
                case 12:
                    // 只通知一次
                    if( !autoPlayReadyEventReached )
                    {
                        // The flag is cleared by resetPlayer, so event 29 is sent at most once per
                        // open.
                        autoPlayReadyEventReached = true;
                        notifyListener( 29 , msg.arg1 , msg.arg2 , null );
                    }
                    break;
                // Native 18, 19, 20, 21 and 22 are forwarded with unchanged arguments as 30, 31,
                // 32, 34 and 35.
                case 18:
                    notifyListener( 30 , msg.arg1 , msg.arg2 , null );
                    break;
                case 19:
                    notifyListener( 31 , msg.arg1 , msg.arg2 , null );
                    break;
                case 20:
                    notifyListener( 32 , msg.arg1 , msg.arg2 , null );
                    break;
                case 21:
                    notifyListener( 34 , msg.arg1 , msg.arg2 , null );
                    break;
                case 22:
                    notifyListener( 35 , msg.arg1 , msg.arg2 , null );
                    break;
                case EV_PLAYER_APPEND_VID_EOF:
                    Logger.i( logTag , "handle EV_PLAYER_APPEND_VID_EOF" );
                    // msg.obj is the raw byte array (or null) that onEvent received, forwarded
                    // without decoding.
                    notifyListener( 42 , msg.arg1 , msg.arg2 , msg.obj );
                    break;
                case EV_PLAYER_APPEND_VID_START:
                    Logger.i( logTag , "handle EV_PLAYER_APPEND_VID_START" );
                    // Duration is zeroed before re-reading so a missing wrapper leaves 0 instead
                    // of the previous item's length; because 0 is not negative, getDurationMs then
                    // returns it without asking the native player again.
                    duration = 0;
                    if( null != nativePlayer )
                    {
                        duration = nativePlayer.getDuration();
                    }
                    notifyListener( 43 , msg.arg1 , msg.arg2 , msg.obj );
                    break;
                case EV_PLAYER_URL_ERROR:
                    Logger.e( logTag , "mNativeCallback handle EV_PLAYER_URL_ERROR " );
                    // A URL error counts only while preparing; in any other state it is logged and
                    // ignored.
                    if( TVK_MEDIA_PLAYER_STATE_IDLE_PREPARING != playerState )
                    {
                        Logger.e( logTag ,
                                "mNativeCallback handle EV_PLAYER_URL_ERROR state error : " +
                                        playerState );
                        return;
                    }
                    playerState = TVK_MEDIA_PLAYER_STATE_STOPED;
                    notifyListener( 112111 , msg.arg1 , msg.arg2 , null );
                    resetPlayer();
                    break;
                case EV_PLAYER_STREAM_ERR:
                    Logger.e( logTag , "ISelfMediaPlayerCallBack handle EV_PLAYER_STREAM_ERR " );
                    // Unlike URL and open errors, a stream error tears down in any state.
                    playerState = TVK_MEDIA_PLAYER_STATE_STOPED;
                    notifyListener( 112101 , msg.arg1 , msg.arg2 , null );
                    resetPlayer();
                    break;
                case EV_PLAYER_OPEN_FAILED:
                    Logger.e( logTag , "ISelfMediaPlayerCallBackhandle EV_PLAYER_OPEN_FAILED " );
                    if( TVK_MEDIA_PLAYER_STATE_IDLE_PREPARING != playerState )
                    {
                        Logger.e( logTag ,
                                "ISelfMediaPlayerCallBack handle EV_PLAYER_OPEN_FAILED state error : " +
                                        playerState );
                        return;
                    }
                    playerState = TVK_MEDIA_PLAYER_STATE_STOPED;
                    notifyListener( 112112 , msg.arg1 , msg.arg2 , null );
                    resetPlayer();
                    break;
                case EV_NET_ERROR:
                    Logger.e( logTag , "ISelfMediaPlayerCallBack handle EV_PLAYER_NET_ERROR " );
                    playerState = TVK_MEDIA_PLAYER_STATE_STOPED;
                    notifyListener( 112141 , msg.arg1 , msg.arg2 , null );
                    resetPlayer();
                    break;
                case EV_PLAYER_ERR_TIMEOUT:
                    Logger.e( logTag , "ISelfMediaPlayerCallBack handle EV_PLAYER_ERR_TIMEOUT " );
                    playerState = TVK_MEDIA_PLAYER_STATE_STOPED;
                    notifyListener( 112142 , msg.arg1 , msg.arg2 , null );
                    resetPlayer();
                    break;
                case PLAYER_DECODER_FAIL_OPEN:
                    // msg.arg1 carries the playback position here and is passed on as param1;
                    // codec type 3 reports 112108 and others 112106. resetPlayer then sets INITED
                    // without a STOPED step.
                    if( videoCodecType == 3 )//VIDEO_CODEC_H265:
                    {
                        Logger.e( logTag ,
                                "eventHandler EV_PLAYER_DECODER_HEVC_FAIL_OPEN, switch player, position: " +
                                        msg.arg1 );
                        notifyListener( 112108 , msg.arg1 , 0 , null );

                    }
                    else
                    {
                        Logger.e( logTag ,
                                "eventHandler EV_PLAYER_DECODER_FAIL_OPEN, switch player, position: " +
                                        msg.arg1 );
                        notifyListener( 112106 , msg.arg1 , 0 , null );

                    }
                    resetPlayer();
                    break;
                case PLAYER_BUFFER_TIMEOUT:
                    Logger.i( logTag , "eventHandler buffering timeout." );
                    try
                    {
                        // resetPlayer only resets and releases the wrapper, so the native player
                        // is stopped first; the listener gets 112160 before teardown.
                        if( null != nativePlayer )
                        {
                            nativePlayer.stop();
                        }
                        notifyListener( 112160 , 0 , 0 , null );
                    }
                    catch( Exception e )
                    {
                        Logger.printException( logTag , e );
                    }
                    resetPlayer();
                    break;
                case PLAYER_PREPARED_TIMEOUT:
                    Logger.i( logTag , "eventHandler onprepared timeout." );
                    try
                    {
                        // Reached when prepareAsync produced no prepared event within
                        // prepareTimeout ms; handled like the buffering timeout but reported as
                        // 112162.
                        if( null != nativePlayer )
                        {
                            nativePlayer.stop();
                        }
                        notifyListener( 112162 , 0 , 0 , null );
                    }
                    catch( Exception e )
                    {
                        Logger.printException( logTag , e );
                    }
                    resetPlayer();
                    break;
                case PLAYER_RENDER_INIT_FAIL:
                    Logger.i( logTag , "eventHandler RenderInitFail." );
                    try
                    {
                        if( null != nativePlayer )
                        {
                            // Same stop, notify and reset sequence as the timeouts, reported as
                            // 112163.
                            nativePlayer.stop();
                        }
                        notifyListener( 112163 , 0 , 0 , null );
                    }
                    catch( Exception e )
                    {
                        Logger.printException( logTag , e );
                    }
                    resetPlayer();
                    break;
                case PLAYER_EV_SUB_FINISH:
                    Logger.i( logTag ,
                            "ISelfMediaPlayerCallBack handle EV_PLAYER_SUB_FINISH param1:" +
                                    msg.arg1 + ",param2:" + msg.arg2 );
                    notifyListener( 5 , msg.arg1 , msg.arg2 ,
                            null );
                    break;
                case PLAYER_EV_SUB_ERROR:
                    Logger.i( logTag ,
                            "ISelfMediaPlayerCallBack handle EV_PLAYER_SUB_ERROR param1:" +
                                    msg.arg1 + ",param2:" + msg.arg2 );
                    notifyListener( 6 , msg.arg1 , msg.arg2 ,
                            null );
                    break;
                case PLAYER_EV_SKIP_LOTS_OF_FRAMES:
                    Logger.i( logTag ,
                            "ISelfMediaPlayerCallBack handle EV_PLAYER_SKIP_LOTS_OF_FRAMES param1:" +
                                    msg.arg1 + ",param2:" + msg.arg2 );
                    notifyListener( 7 , msg.arg1 , msg.arg2 , null );
                    break;
                case PLAYER_EV_READY_SWITCH_DEF:
                    Logger.i( logTag ,
                            "ISelfMediaPlayerCallBack handle EV_PLAYER_READY_SWITCH_DEF param1:" +
                                    msg.arg1 + ",param2:" + msg.arg2 );
                    notifyListener( 8 , msg.arg1 , msg.arg2 , null );
                    break;
                case PLAYER_EV_CHANGED_SWITCH_DEF:
                    Logger.i( logTag ,
                            "ISelfMediaPlayerCallBack handle EV_PLAYER_CHANGED_SWITCH_DEF param1:" +
                                    msg.arg1 + ",param2:" + msg.arg2 );
                    notifyListener( 9 , msg.arg1 , msg.arg2 ,
                            null );
                    break;
                case EV_PLAYER_LOOPBACK_END_ONE_LOOP:
                    Logger.i( logTag ,
                            "ISelfMediaPlayerCallBack handle EV_PLAYER_LOOPBACK_END_ONE_LOOP " );
                    notifyListener( 11 , msg.arg1 , msg.arg2 , null );
                    break;
                case EV_PLAYER_LOOPBACK_START_ONE_LOOP:
                    Logger.i( logTag ,
                            "ISelfMediaPlayerCallBack handle EV_PLAYER_LOOPBACK_START_ONE_LOOP " );

                    notifyListener( 12 , msg.arg1 , msg.arg2 , null );
                    break;
                case EV_PLAYER_ABLOOPBACK_CHANGED:
                    Logger.i( logTag ,
                            "ISelfMediaPlayerCallBack handle EV_PLAYER_ABLOOPBACK_CHANGED " );
                    // The listener gets msg.arg2 as its first parameter and 0 as its second,
                    // unlike most cases, which pass both arguments through.
                    notifyListener( 10 , msg.arg2 , 0 , null );
                    break;
                case EV_PLAYER_VIDEO_DEC_MODE_CHANGE:
                    Logger.i( logTag ,
                            "ISelfMediaPlayerCallBack handle EV_PLAYER_VIDEO_DEC_MODE_CHANGE param1:" +
                                    msg.arg1 + ",param2:" + msg.arg2 );
                    // Stored for getDecodeType, which maps mode 1 to 3 and any other mode to 2.
                    videoDecodeMode = msg.arg2;
                    notifyListener( 36 , msg.arg2 , 0 , null );
                    break;
                case EV_PLAYER_SkipTooManyFramesInTime:
                    Logger.i( logTag ,
                            "ISelfMediaPlayerCallBack handle EV_PLAYER_SkipTooManyFramesInTime param1:" +
                                    msg.arg1 + ",param2:" + msg.arg2 );
                    // Only msg.arg2 is forwarded, as the first parameter.
                    notifyListener( 37 , msg.arg2 , 0 ,
                            null );
                    break;
                case PLAYER_BASE_INFO_HLS_M3U8_TAG:
                    Logger.i( logTag ,
                            "ISelfMediaPlayerCallBack handle PLAYER_BASE_INFO_HLS_M3U8_TAG param1:" +
                                    msg.arg1 + ",param2:" + msg.arg2 );
                    try
                    {
                        if( msg.obj != null )
                        {
                            // Same UTF-8 decoding as native event 9; decoding failures are logged
                            // and no event is sent.
                            notifyListener( 38 , msg.arg1 , msg.arg2 , new String( (byte[]) msg.obj , "UTF-8" ) );
                        }
                    }
                    catch( Exception e )
                    {
                        Logger.printException( logTag , e );
                    }
                    break;
                case EV_PLAYER_ERR_FAILED:
                    notifyListener( 23 , msg.arg1 , msg.arg2 , null );
                    break;
                case EV_PLAYER_ERR_FLOW:
                    notifyListener( 41 , msg.arg1 , msg.arg2 , msg.obj );
                    break;
                case EV_PLAYER_ERR_CONNECT_FAILED:
                    notifyListener( 39 , msg.arg1 , msg.arg2 , null );
                    break;
                case EV_PLAYER_ERR_FELL_DEF_HD:
                    notifyListener( 40 , msg.arg1 , msg.arg2 , null );
                    break;
                case EV_PLAYER_READY_SWTICH_AUDIO_TRACK:
                    Logger.i( logTag ,
                            "ISelfMediaPlayerCallBack handle EV_PLAYER_READY_SWTICH_AUDIO_TRACK param1:" +
                                    msg.arg1 + ",param2:" + msg.arg2 );
                    notifyListener( 13 , msg.arg1 , msg.arg2 ,
                            null );
                    break;
                case EV_PLAYER_SWTICH_AUDIO_TRACK_DONE:
                    Logger.i( logTag ,
                            "ISelfMediaPlayerCallBack handle EV_PLAYER_SWTICH_AUDIO_TRACK_DONE param1:" +
                                    msg.arg1 + ",param2:" + msg.arg2 );
                    notifyListener( 14 , msg.arg1 , msg.arg2 ,
                            null );
                    break;
                case EV_PLAYER_SWTICH_AUDIO_TRACK_FAIL:
                    Logger.i( logTag ,
                            "ISelfMediaPlayerCallBack handle EV_PLAYER_SWTICH_AUDIO_TRACK_FAIL param1:" +
                                    msg.arg1 + ",param2:" + msg.arg2 );
                    // arg1 is replaced with the native player's last error number before
                    // forwarding as event 15, so the listener sees that error instead of the
                    // native argument.
                    msg.arg1 = nativePlayer.getLastErrNO();
                    notifyListener( 15 , msg.arg1 , msg.arg2 ,
                            null );
                    break;
                case ERROR_UNKNOWN:
                    Logger.e( logTag , "mNativeCallback handle EV_PLAYER_ERR_UNKNOW " );
                    playerState = TVK_MEDIA_PLAYER_STATE_STOPED;
                    notifyListener( 112100 , msg.arg1 , msg.arg2 , null );
                    resetPlayer();
                    break;
                case ENGINE_EV_DRM_NOTIFY_INFO:
                    // The payload should be a byte array holding DRM data; setupDrm ignores
                    // anything else. Scheme 0 selects DrmFactory.createDrm.
                    setupDrm( msg.obj , 0 );
                    break;
                case ENGINE_EV_DRM_COMPLETED:
                    // The MediaCrypto is handed to the native player first. If prepared already
                    // came and was held back, event 2 is sent now; otherwise drmState 1 lets the
                    // PREPARED case send it when it arrives.
                    setupMediaCrypto();
                    if( playerState == TVK_MEDIA_PLAYER_STATE_START_PREPARED )
                    {
                        notifyListener( 2 , 0 , 0 , null );
                    }
                    drmState = 1;
                    break;
                case ENGINE_EV_DRM_ERROR:
                    // drmState -1 keeps the PREPARED case from ever sending event 2 while a
                    // license URL is set.
                    drmState = -1;
                    notifyListener( 112204 , (int) lastPosition , 112204 ,
                            null );
                    try
                    {
                        stopPlayer();
                    }
                    catch( Exception e )
                    {
                        Logger.printException( logTag , e );
                    }
                    break;
                case EV_PLAYER_SYS_CLOCK_BIG_JUMP:
                    Logger.i( logTag ,
                            "ISelfMediaPlayerCallBack handle EV_PLAYER_SYS_CLOCK_BIG_JUMP param1:" +
                                    msg.arg1 + ",param2:" + msg.arg2 );
                    try
                    {
                        if( msg.obj != null )
                        {
                            // Same UTF-8 pattern as native events 9 and 32, reported as 112161.
                            notifyListener( 112161 , msg.arg1 , msg.arg2 , new String( (byte[]) msg.obj , "UTF-8" ) );
                        }
                    }
                    catch( Exception e )
                    {
                        Logger.printException( logTag , e );
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
	 * 设置int参数
	 *
	 * @param key   参数id
	 * @param value value值
	 */
    @Override
    public
    void
    setExtraParameters( int key , int value )
    {
        // Key 46 is also kept locally as the prepare timeout in milliseconds, read by the next
        // openPlayer; like any key it is still cached and forwarded.
        if( key == 46 )
        {
            prepareTimeout = value;
        }
        setExtraParameters( key , value , 0 , 0 );
    }

    /**
     * Caches the parameter, then forwards it at once if a wrapper exists; the cached copy is
     * replayed by applyPlayerParams on the next open, so a value set before open is not lost.
     */
    @Override
    public
    void
    setExtraParameters( int id , int value , long param1 , long param2 )
    {
        if( null == extraParams )
        {
            extraParams = new SparseArray<ExtraParam>();
        }
        ExtraParam p = new ExtraParam( value , param1 , param2 );
        extraParams.put( id , p );
        if( null != nativePlayer )
        {
            nativePlayer.setExtraIntegerParameters( id , value , param1 , param2 );
        }
    }

    @Override
    public
    void
    setVideoFrameOutput( PLAYER_AVFRAME_TYPE format )
    {
        // Takes effect only at the next applyPlayerParams, which maps RGB565 and YUV to native ids
        // 54, 62, 75 and 32; resetPlayer restores NONE, so the format must be set again before
        // each open.
        videoFrameFormat = format;
    }

    @Override
    public
    void
    openPlayerByURL( String mDataSource , String[] mPreAddrs , long mfilePosition ,
                     long mfileEndPosition )
    {
        // Opens with isNextSurface false, passed on to setDataSource.
        openPlayer( mDataSource , mPreAddrs , mfilePosition , mfileEndPosition , false );
    }

    /**
     * Accepts only INITED or STOPED and a non-empty url; each failure path calls resetPlayer
     * before throwing, and the catch rethrows through rethrowUnchecked so a checked Exception
     * escapes a method that declares none. Steps: thread, new wrapper, state and start position,
     * initPlayer, parameters, data source, range, optional surface, audio track, prepareAsync,
     * prepare timeout.
     */
    public
    void
    openPlayer( String url , String[] mPreAddrs , long mfilePosition , long mfileEndPosition ,
                boolean isNextSurface )
    {
        try
        {
            // Opening while PLAYING, for example, tears down the current playback before throwing.
            if(playerState != TVK_MEDIA_PLAYER_STATE_INITED &&
                    playerState != TVK_MEDIA_PLAYER_STATE_STOPED)
            {
                resetPlayer();
                throw new Exception("player error state: " + playerState);
            }
            if(TextUtils.isEmpty(url))
            {
                resetPlayer();
                throw new Exception("url is null");
            }

            // The thread is reused if an earlier open left it; resetPlayer recycles it through
            // ThreadManager and nulls it, so after a reset a new one is obtained.
            if( null == handlerThread )
            {
                try
                {
                    handlerThread = ThreadManager.getInstance().obtainHandlerThread( "TVK_SelfMPAdapt" );
                    eventHandler = new PlayerEventHandler( handlerThread.getLooper() );
                }
                catch( Throwable e1 )
                {
                    resetPlayer();
                    throw new Exception("thread start failed");
                }
            }
            Logger.i( logTag , "OpenPlayerByURL enter" );
            nativePlayer = new TVKPlayerNativeWrapper( context );

            // The state must be IDLE_PREPARING before prepareAsync, or the PREPARED, URL error and
            // open error cases reject their events; lastPosition starts at the open position so
            // early error events report it.
            playerState = TVK_MEDIA_PLAYER_STATE_IDLE_PREPARING;
            lastPosition = mfilePosition;

            playerId = nativePlayer.initPlayer( nativeCallback , 5 );
            // A negative id means the native side could not create a player; the wrapper is
            // released by resetPlayer.
            if( playerId < 0 )
            {
                resetPlayer();
                throw new Exception( "apply player id failed, may be so error !!" );
            }
            logTag += ( "_" + playerId + "[TVKPlayerAdapterNew.java]" );
            //通用参数
            applyPlayerParams();

            nativePlayer.setDataSource( url , mPreAddrs , isNextSurface );

            // Only sent when either bound is positive; with 0 and 0 the native defaults apply.
            if( mfilePosition > 0 || mfileEndPosition > 0 )
            {
                nativePlayer.setStartAndEndPosition( mfilePosition , mfileEndPosition );
            }

            // With the config flag on and no DRM the surface is attached before prepare; otherwise
            // initDecoder attaches it when start() runs.
            if( TVKMediaPlayerConfig.PlayerConfig.set_surface_before_prepare.getValue()
                    && TextUtils.isEmpty( licenseUrl ) )
            {
                applyVideoSurface();
            }
            //切换音轨
            if( !TextUtils.isEmpty( audioTrackUrl ) )
            {
                // audioTrackUrl holds the track name used as the map key; if no entry exists the
                // lookup gives null and applyAudioTrack just logs.
                applyAudioTrack(audioTracks.get(audioTrackUrl));
            }

            // Any nonzero result counts as failure.
            if( 0 != nativePlayer.prepareAsync() )
            {
                resetPlayer();
                throw new Exception( "prepareAsync failed!!" );
            }
            // The timeout is armed only when the config flag is on and prepareTimeout is positive;
            // it stays -1 until key 46 is set.
            if( null != eventHandler &&
                    TVKMediaPlayerConfig.PlayerConfig.selfplayer_prepared_timeout_enable.getValue() &&
                    prepareTimeout > 0 )
            {
                eventHandler.removeMessages( PLAYER_PREPARED_TIMEOUT );
                MessageUtils.sendMessageDelayed( eventHandler , PLAYER_PREPARED_TIMEOUT , 0 , 0 , null , prepareTimeout );
            }
        }
        catch( Throwable e )
        {
            throw rethrowUnchecked( e );
        }
    }

    /**
     * Attaches mRenderSurface to the wrapper if both exist, logging whichever is null. With the
     * input-buffer config on, or on one specific Build.MODEL, it also sends id 59 with value 0 and
     * param1 1; initDecoder later sends id 59 again with width times height.
     */
    private
    void
    applyVideoSurface()
    {
        if( null == mRenderSurface )
        {
            Logger.i( logTag , "mRenderSurface, is null" );
        }
        if( null != mRenderSurface )
        {
            if( null != nativePlayer )
            {
                nativePlayer.setVideoSurface( mRenderSurface );
            }
            else
            {
                Logger.e( logTag , "mNativePlayer, is null" );
            }
        }

        if( TVKMediaPlayerConfig.PlayerConfig.mediacodec_set_input_buffer_size.getValue() || ( !TextUtils.isEmpty(
                Build.MODEL ) && Build.MODEL.equals( "vivo X5L" ) ) )
        {
            if( null != nativePlayer)
            {
                nativePlayer.setExtraIntegerParameters( CNS_PLAYER_PARAMETER_CANCEL_MEDIACODEC_INPUTBUFFER ,
                        0 , 1 , 0 );
            }
        }
    }

    @Override
    public
    void
    switchDefForURL( String mSwitchDataSource , String[] preAddrs )
    {
        // Only forwards to the native player; state is unchanged and nothing is cached, so a
        // switch before open is lost.
        Logger.i( logTag , "switchDefForURL, state: " + playerState );
        if( null != nativePlayer )
        {
            nativePlayer.switchDefDataSource( mSwitchDataSource , preAddrs );
        }
    }


    /**
     * Order matters because later calls with the same id replace earlier ones: the SDK version
     * goes first, then every cached parameter, then values derived from config and fields. For
     * example, a cached id 54 is replaced by value 1 when the frame format is RGB565 or YUV.
     */
    private
    void
    applyPlayerParams()
    {
        nativePlayer.setExtraIntegerParameters( PLAYER_SDK_VER , Build.VERSION.SDK_INT , 0 , 0 );//传递给API版本给player
        if( extraParams != null && extraParams.size() > 0 )
        {
            int size = extraParams.size();
            for( int i = 0 ; i < size ; ++i )
            {
                int key = extraParams.keyAt( i );
                ExtraParam p = extraParams.get( key );
                if( null != p )
                {
                    if( p.getKind() == 0 )
                    {
                        nativePlayer.setExtraIntegerParameters( key , p.value , p.param1 , p.param2 );
                    }
                    else if( p.getKind() == 1 )
                    {
                        nativePlayer.setExtraStringParameters( key , p.stringParam1 ,
                                p.stringParam2 , p.stringParam3 , p.stringParam4 );
                    }
                }
            }
        }

        // The config string "mediacodec" or any license URL sends id 55 with value 8.
        if( TVKMediaPlayerConfig.PlayerConfig.player_audio_decode_mode.getValue().equals( "mediacodec" )
                || !TextUtils.isEmpty( licenseUrl ) )
        {
            nativePlayer.setExtraIntegerParameters( 55 ,
                    8 , 0 , 0 );
        }
        // RGB565 and YUV send the same ids 54, 62 and 75 and differ only in the value of id 32, 3
        // against 2.
        if( videoFrameFormat == PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_V_RGB565 )
        {
            nativePlayer.setExtraIntegerParameters( 54 ,
                    1 , 0 , 0 );
            nativePlayer.setExtraIntegerParameters( 62 ,
                    0 , 0 , 0 );
            nativePlayer.setExtraIntegerParameters( 75 ,
                    1 , 0 , 0 );
            nativePlayer.setExtraIntegerParameters( 32 ,
                    3 , 0 , 0 );
        }
        else if( videoFrameFormat == PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_V_YUV )
        {
            nativePlayer.setExtraIntegerParameters( 54 ,
                    1 , 0 , 0 );
            nativePlayer.setExtraIntegerParameters( 62 ,
                    0 , 0 , 0 );
            nativePlayer.setExtraIntegerParameters( 75 ,
                    1 , 0 , 0 );
            nativePlayer.setExtraIntegerParameters( 32 ,
                    2 , 0 , 0 );
        }

        if( audioFrameFormat == PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_A_PCM )
        {
            nativePlayer.setExtraIntegerParameters( 76 ,
                    1 , 0 , 0 );
        }

        if( TVKMediaPlayerConfig.PlayerConfig.enable_multi_decode_thread.getValue() )
        {
            nativePlayer.setExtraIntegerParameters( PLAYER_MULTI_DECODE_THREAD_COUNT ,
                    CpuUtils.getCpuCoreCount() , 0 , 0 );
        }
        // Both config values must be positive; the interval is multiplied by 1000 before being
        // sent as param1 of id 64.
        if( TVKMediaPlayerConfig.PlayerConfig.skip_max_frame.getValue() > 0
                && TVKMediaPlayerConfig.PlayerConfig.skip_internal_time.getValue() > 0 )
        {

            nativePlayer.setExtraIntegerParameters( 64 ,
                    0 , TVKMediaPlayerConfig.PlayerConfig.skip_internal_time.getValue() * 1000 , 0 );
            nativePlayer.setExtraIntegerParameters( 63 ,
                    TVKMediaPlayerConfig.PlayerConfig.skip_max_frame.getValue() , 0 , 0 );
        }

        // Speed, mute and gain are replayed only when they differ from their defaults, since a new
        // wrapper starts from those defaults.
        applyHeaders();
        if( playSpeed != 1.0f )
        {
            nativePlayer.setPlaySpeedRatio( playSpeed );
        }
        if( audioMuted )
        {
            nativePlayer.setAudioOutputMute( audioMuted );
        }
        if( audioGain != 1.0f )
        {
            nativePlayer.setAudioVolumeGain( audioGain );
        }
        if( loopback )
        {
            // loopWithSeek chooses between the native seek-and-loop call and id 17, which
            // setLoopback also uses.
            if( loopWithSeek )
            {
                nativePlayer.setSeekToStartTimeAndLoopBack( loopback , loopStartPosition ,
                        loopEndPosition );
            }
            else
            {
                nativePlayer.setExtraIntegerParameters( 17 ,
                        loopback ? 1 : 0 , loopStartPosition ,
                        loopEndPosition );
            }
        }
        // With DRM, decodeMode is forced to HARDWARE, overriding disableMediaCodec; getDecodeCap
        // then refuses software decoding and isDecodeAllowed returns 0. Id 91 gets 0 with DRM and
        // 1 without.
        if( !TextUtils.isEmpty( licenseUrl ) )
        {
            nativePlayer.setExtraIntegerParameters( 91 , 0 , 0 , 0 );
            this.decodeMode = DECODE_MODE_HARDWARE;
        }
        else
        {
            nativePlayer.setExtraIntegerParameters( 91 , 1 , 0 , 0 );
        }
    }


    /**
     * 开始播放.
     */
    @Override
    public
    void
    start()
    {
        try
        {
            // States are compared numerically, so START_PREPARED, PLAYING, PAUSED, STOPING and
            // STOPED all pass. startPlayer starts after prepare, or resumes; resumePlayer logs and
            // does nothing unless PAUSED, so start() while PLAYING returns quietly.
            if( playerState > TVK_MEDIA_PLAYER_STATE_IDLE_PREPARING )
            {
                startPlayer();
            }
            else
            {
                Logger.e( logTag , "Start failed, state error: " + playerState );
                throw new Exception( "Start failed, state error: " + playerState );
            }
        }
        catch( Throwable e )
        {
            throw rethrowUnchecked( e );
        }
    }

    /**
     * 暂停播放.
     */
    @Override
    public
    void
    pause()
    {
        // Only PLAYING can pause; any other state returns without error, and exceptions are logged
        // instead of thrown.
        if( TVK_MEDIA_PLAYER_STATE_PLAYING == playerState )
        {
            try
            {
                int ret = nativePlayer.pause();
                // A negative native result leaves the state PLAYING.
                if( ret < 0 )
                {
                    Logger.e( logTag , "pause, fail, ret= " + ret );
                    return;
                }
                playerState = TVK_MEDIA_PLAYER_STATE_PAUSED;
                // The buffering timeout is cancelled so a stall that began before the pause does
                // not stop a paused player.
                if( null != eventHandler &&
                        TVKMediaPlayerConfig.PlayerConfig.buffer_timeout_1080.getValue() > 0 )
                {
                    eventHandler.removeMessages( PLAYER_BUFFER_TIMEOUT );
                }
            }
            catch( Throwable e )
            {
                Logger.printException( logTag , e );
            }
        }
    }

    /**
	 * 停止播放
     */
    @Override
    public
    void
    stop()
    {
        // Setting STOPING first means stopPlayer's guard, which rejects only STOPED and INITED,
        // never rejects a call from stop(); whatever stopPlayer throws is logged.
        playerState = TVK_MEDIA_PLAYER_STATE_STOPING;
        try
        {
            stopPlayer();
        }
        catch( Exception e )
        {
            Logger.printException( logTag , e );
        }
    }

    /**
     * Shared by stop() and the error paths: marks STOPED, stops the native player, then
     * resetPlayer releases it and returns to INITED. In STOPED or INITED it throws
     * IllegalStateException, which every caller here catches and logs.
     */
    final
    void
    stopPlayer()
    {
        if( playerState != TVK_MEDIA_PLAYER_STATE_STOPED &&  playerState != TVK_MEDIA_PLAYER_STATE_INITED )
        {
            //停止引擎播放和内核
            playerState = TVK_MEDIA_PLAYER_STATE_STOPED;
            nativePlayer.stop();
            resetPlayer();
        }
        else
        {
            throw new IllegalStateException( "stop, error state: " + playerState );
        }
    }

    /**
	 * 播放器SEEK，会启动引擎的异步SEEK，SEEK完成时，引擎会通过回调通知
	 * SEEK调用成功，只表示引擎接受SEEK调用，并不代表SEEK动作已完成
	 *
     * @param msec seek位置
     * @param mode seek模式
     */
    @Override
    public
    void
    seekTo( int msec , int mode )
    {
        Logger.i( logTag ,
                "In selfplayer SeekTo, value= " + msec + " mode= " + mode + ", mState = " +
                        playerState );
        // Duration is filled lazily if still unknown (-1).
        if( duration < 0 )
        {
            duration = nativePlayer.getDuration();
        }
        int saveState = playerState;
        // Seeking is allowed only after prepare: START_PREPARED, PLAYING or PAUSED; other states
        // throw IllegalStateException.
        if( ( playerState == TVK_MEDIA_PLAYER_STATE_PLAYING )
                || ( playerState == TVK_MEDIA_PLAYER_STATE_PAUSED )
                || ( TVK_MEDIA_PLAYER_STATE_START_PREPARED == playerState ) )
        {
            int ret = nativePlayer.seekTo( msec , mode );
            // A negative native result becomes IllegalStateException; success means the request
            // was accepted, and completion arrives as event 1.
            if( ret < 0 )
            {
                playerState = saveState;
                Logger.e( logTag , "seekTo, fail, ret= " + ret );
                throw new IllegalStateException( "seekTo fail: " + ret );
            }
        }
        else
        {
            throw new IllegalStateException( "error state: " + playerState );
        }
    }

    /**
	 * 修改播放速度，1.0 是正常速度
	 *
     * @param speedRatio 倍率
     */
    @Override
    public
    int
    setPlaySpeedRatio( float speedRatio )
    {
        Logger.i( logTag , "setPlaySpeedRatio:" + speedRatio );
        // The ratio is cached so applyPlayerParams can replay it on the next open; without a
        // wrapper the call returns -1.
        this.playSpeed = speedRatio;
        if( null != nativePlayer )
        {
            return nativePlayer.setPlaySpeedRatio( speedRatio );
        }
        else
        {
            return -1;
        }
    }


    /**
     * 设置开始、结束播放点。
     *
     * @param startPos 开始播放点
     * @param endPos   结束播放点
     */
    @Override
    public
    void
    setStartAndEndPosition( long startPos , long endPos )
    {
        // Returns early only when both are negative. Nothing is cached, so before open this has no
        // effect; openPlayer takes its range as arguments instead.
        if( ( startPos < 0 ) && ( endPos < 0 ) )
        {
            return;
        }
        if( null != nativePlayer )
        {
            nativePlayer.setStartAndEndPosition( startPos , endPos );
        }
    }

    /**
	 * 取得当前媒体的播放长度
     *
     * @return 播放长度, 未知时返回0
     */
    @Override
    public
    long
    getDurationMs()
    {
        //这里不使用playerState进行规避
        if( duration >= 0 )
        {
            return duration;
        }
        else
        {
            if( null != nativePlayer )
            {

                duration = nativePlayer.getDuration();
            }
            if( duration >= 0 )
            {
                return duration;
            }
            else
            {
                return 0;
            }
        }
    }

    /**
	 * 取得当前播放位置
     *
     * @return 当前播放位置
     */
    @Override
    public
    long
    getCurrentPositionMs()
    {
        long position = -1;
        try
        {
            // Before playback starts or once it is stopping, the native player is not asked;
            // lastPosition, which openPlayer sets to the start position, is returned instead.
            if( nativePlayer == null
                    || playerState == TVK_MEDIA_PLAYER_STATE_INITED
                    || playerState == TVK_MEDIA_PLAYER_STATE_IDLE_PREPARING
                    || playerState == TVK_MEDIA_PLAYER_STATE_STOPING
                    || playerState == TVK_MEDIA_PLAYER_STATE_STOPED
                    || playerState == TVK_MEDIA_PLAYER_STATE_START_PREPARED )
            {
                return lastPosition;
            }
            // Negative native answers do not overwrite the cached position, and exceptions from
            // the native query are ignored.
            position = nativePlayer.getCurrentPosition();
            if( position >= 0 )
            {
                lastPosition = position;
            }
        }
        catch( Throwable e )
        {
        }
        if( position > duration && duration > 0 )
        {
            Logger.e( logTag , "getCurrentPositionMs, position Error=" + position +
                    ", use lastpostion: " + lastPosition + ", duration: " + duration );
            return lastPosition;
        }
        if( position >= 0 )
        {
            lastPosition = position;
        }
        return lastPosition;
    }

    @Override
    public
    String
    getHlsTagInfo( String tag )
    {
        if( null != nativePlayer )
        {
            return nativePlayer.getHlsTagInfo( tag );
        }
        return "";
    }

    /**
	 * 获取播放器中buffer的长度，返回值单位为毫秒
     *
     * @return 当前缓冲区可播放时长(ms)
     */
    @Override
    public
    long
    getPlayerBufferLenMs()
    {
        // Outside the stopping, stopped and initial states with a wrapper present, the native
        // buffer length is returned; otherwise 0.
        if( null != nativePlayer &&
                !( playerState == TVK_MEDIA_PLAYER_STATE_STOPING
                        || playerState == TVK_MEDIA_PLAYER_STATE_STOPED
                        || playerState == TVK_MEDIA_PLAYER_STATE_INITED ) )
        {
            return nativePlayer.getPlayerBufferLenMs();
        }
        return 0;
    }

    /**
     * @return 播放文件段号
     */
    @Override
    public
    int
    getPlayingSliceNo()
    {
        if( null != nativePlayer )
        {
            return nativePlayer.getPlayingSliceNO();
        }
        return 0;
    }

    @Override
    public
    int
    getVideoWidth()
    {
        // Long param 15 is read only after prepare has been reported; before it, after stop or
        // without a wrapper the result is 0. Height and rotation below use params 16 and 39 with
        // the same guard.
        if( null != nativePlayer && playerState != TVK_MEDIA_PLAYER_STATE_STOPED
                && playerState != TVK_MEDIA_PLAYER_STATE_INITED
                && playerState != TVK_MEDIA_PLAYER_STATE_IDLE_PREPARING )
        {
            return (int)nativePlayer.getLongParam( 15 );
        }
        return 0;
    }

    @Override
    public
    int
    getVideoHeight()
    {
        if( null != nativePlayer && playerState != TVK_MEDIA_PLAYER_STATE_STOPED
                && playerState != TVK_MEDIA_PLAYER_STATE_INITED
                && playerState != TVK_MEDIA_PLAYER_STATE_IDLE_PREPARING )
        {
            return (int)nativePlayer.getLongParam( 16 );
        }
        return 0;
    }

    @Override
    public
    int
    getVideoRotation()
    {
        if( null != nativePlayer && playerState != TVK_MEDIA_PLAYER_STATE_STOPED
                && playerState != TVK_MEDIA_PLAYER_STATE_INITED
                && playerState != TVK_MEDIA_PLAYER_STATE_IDLE_PREPARING )
        {
            return (int)nativePlayer.getLongParam( 39 );
        }
        return 0;
    }

    @Override
    public
    boolean
    isPlaying()
    {
        if( playerState == TVK_MEDIA_PLAYER_STATE_PLAYING )
        {
            return true;
        }
        return false;
    }

    @Override
    public
    boolean
    isPaused()
    {
        if( TVK_MEDIA_PLAYER_STATE_PAUSED == playerState )
        {
            return true;
        }
        return false;
    }

    @Override
    public
    int
    getDecodeType()
    {
        // videoDecodeMode comes from native event 30 and starts at 2, so before any such event
        // this returns 2.
        if( videoDecodeMode == 1 )
        {
            return 3;
        }
        else
        {
            return 2;
        }
    }

    /**
     * Id returned by initPlayer; openPlayer rejects negative values and appends it to logTag.
     */
    private
    int
    playerId = 0;
    /**
     * Passed to each new native wrapper and to CodecCapability.isDecoderDisabled.
     */
    private
    Context
            context = null;

    public
    SelfPlayerAdapter( Context cx )
    {
        context = cx;
        // Starting in INITED satisfies openPlayer's state check.
        playerState = TVK_MEDIA_PLAYER_STATE_INITED;
        offline = false;
    }

    @Override
    public
    void
    setEventListener( PlayerEventListener eventListener )
    {
        // resetPlayer clears this listener, so it must be set again after every teardown,
        // including the ones caused by errors and completion.
        this.eventCallback = eventListener;
    }
    @Override
    public
    void
    setDataListener( PlayerDataListener dataListener )
    {
        // Unlike the event listener, this, the request and the capture listeners survive
        // resetPlayer.
        this.frameCallback = dataListener;
    }
    @Override
    public
    void
    setRequestListener( PlayerRequestListener requestListener )
    {
        this.ioCallback = requestListener;
    }
    @Override
    public
    void
    setCaptureListener( PlayerCaptureListener captureListener )
    {
        this.captureCallback = captureListener;
    }

    private
    HandlerThread
            handlerThread = null;
    private
    ITVKPlayerBaseNew.PlayerEventListener
            eventCallback;
    private
    ITVKPlayerBaseNew.PlayerDataListener
            frameCallback;
    private
    ITVKPlayerBaseNew.PlayerRequestListener
            ioCallback;
    private
    PlayerCaptureListener
            captureCallback;
    private
    TVKPlayerNativeWrapper
            nativePlayer = null;
    private
    Map<String, String>
            headers = null;
    private
    boolean
            audioMuted = false;
    private
    float
            audioGain = 1.0f;
    private
    float
            playSpeed = 1.0f;
    private
    boolean
            loopback = false;
    private
    boolean
            loopWithSeek = false;
    private
    long
            loopStartPosition = 0;
    private
    long
            loopEndPosition = 0;

    @Override
    public
    void
    disableMediaCodec()
    {
        // Makes getDecodeCap refuse hardware and makes canUseMediaCodec return 0. resetPlayer
        // restores AUTO, and a license URL forces HARDWARE in applyPlayerParams, so call it before
        // each open.
        decodeMode = DECODE_MODE_SOFT;
    }
    @Override
    public
    int
    getBufferPercent()
    {
        // Buffered length plus position as a share of the duration, for example (10000 + 50000) *
        // 100 / 120000 gives 50; the result is not clamped, and an unknown duration (0) gives 0.
        long bufferpositon = getPlayerBufferLenMs() + getCurrentPositionMs();
        long totalDuration = getDurationMs();
        return totalDuration != 0
                ? (int)( ( (double)bufferpositon * 100 / totalDuration ) ) : 0;
    }
    @Override
    public
    boolean
    setOutputMute( boolean muted )
    {
        Logger.i( logTag , "setOutputMute: " + muted );
        // Cached for replay on the next open and forwarded now when a wrapper exists; the return
        // value is always true.
        this.audioMuted = muted;
        if( null != nativePlayer )
        {
            nativePlayer.setAudioOutputMute( muted );
        }
        return true;
    }
    @Override
    public
    void
    setAudioGainRatio(float gain) {
        Logger.i( logTag , "setAudioGainRatio: " + gain );
        // Cached for replay on the next open, where only gains other than 1.0 are sent.
        this.audioGain = gain;
        if (null != nativePlayer) {
            nativePlayer.setAudioVolumeGain(gain);
        }
    }

    @Override
    public
    void
    switchAudioTrackForURL( String trackName , String audioUrl )
    {
        // A named track needs a URL; an empty name instead means switching to track -1 on the
        // current wrapper.
        if( !TextUtils.isEmpty( trackName ) && TextUtils.isEmpty( audioUrl ) )
        {
            Logger.e( logTag , "switchAudioTrackForURL , audioUrl is null! " );
            return;
        }
        Logger.i( logTag , "switchAudioTrackForURL, state: " + playerState + ", switch to track:" +
                trackName + ", audioUrl:" + audioUrl );
        // Remembered so openPlayer can re-apply the same track on the next open.
        audioTrackUrl = trackName;
        if( TextUtils.isEmpty( trackName ) && null != nativePlayer )
        {
            nativePlayer.switchAudioTrack( -1 );
            return;
        }
        AudioTrackInfo info;
        // Tracks are cached by name. A known name with a new URL removes the old native track and
        // resets trackId to -1, so applyAudioTrack adds it again from the new URL.
        if( !audioTracks.containsKey( trackName ) )
        {
            info = new AudioTrackInfo();
            info.trackUrl = audioUrl;
            audioTracks.put( trackName , info );
        }
        else
        {
            info = audioTracks.get( trackName );
            if( !audioUrl.equals( info.trackUrl ) )
            {
                info.trackUrl = audioUrl;
                if( null != nativePlayer )
                {
                    nativePlayer.removeAudioTrack( info.trackId );
                }
                info.trackId = -1;
            }
        }
        applyAudioTrack( info );
    }

    /**
     * Adds the track to the native player on first use and remembers the returned id, so later
     * switches to the same name only call switchAudioTrack. With no wrapper it returns and
     * openPlayer applies the track later.
     */
    private
    void
    applyAudioTrack( AudioTrackInfo info )
    {
        if( null == info )
        {
            Logger.e( logTag , "switchAudioTrack,  audioTrackPlayInfo is null" );
            return;
        }
        if( null == nativePlayer )
        {
            Logger.i( logTag , "switchAudioTrackForURL,  mNativePlayer is null, switch audiotrack later" );
            return;
        }
        if( info.trackId == -1 )
        {
            int trackId = nativePlayer.addAudioTrack( info.trackUrl );
            // A negative id from addAudioTrack leaves trackId at -1, so the next attempt adds the
            // track again.
            if( trackId < 0 )
            {
                Logger.e( logTag , "switchAudioTrackForURL, addAudioTrack failed, trackUrl:" + info.trackUrl );
                return;
            }
            info.trackId = trackId;
        }
        if( nativePlayer.switchAudioTrack( info.trackId ) < 0 )
        {
            Logger.e( logTag , "switchAudioTrackForURL, switchAudioTrack failed, trackID:" + info.trackId );
        }
    }

    @Override
    public
    void
    setLoopback( boolean enableLoop , long startPositionMs , long endPositionMs )
    {
        Logger.i( logTag , "setLoopback:" + enableLoop +
                "loopStartPosition:" + startPositionMs + "loopEndPosition:" + endPositionMs );
        // Cached so applyPlayerParams can replay the loop on the next open, then sent now through
        // id 17 when a wrapper exists.
        this.loopStartPosition = startPositionMs;
        this.loopEndPosition = endPositionMs;
        this.loopback = enableLoop;
        try
        {
            if( null != nativePlayer )
            {
                nativePlayer.setExtraIntegerParameters( 17 ,
                        enableLoop ? 1 : 0 , startPositionMs , endPositionMs );
            }
        }
        catch( Exception e )
        {
            Logger.printException( logTag , e );
        }
    }

    @Override
    public
    boolean
    isOutputMute()
    {
        return audioMuted;
    }

    @Override
    public
    void
    setSurface( Surface surface )
    {
        // Setting the same instance again is ignored, which avoids resetting the native surface.
        if( mRenderSurface == surface )
        {
            Logger.i( logTag , "setSurface, is the same" );
            return;
        }
        Logger.i( logTag , "setSurface, player state:" + playerState );
        mRenderSurface = surface;
        try
        {
            // Only after prepare (PLAYING, PAUSED, STOPING or STOPED by numeric order) is the
            // surface pushed at once; earlier, applyVideoSurface or initDecoder attaches
            // mRenderSurface. An invalid surface is logged but still passed on.
            if( playerState > TVK_MEDIA_PLAYER_STATE_START_PREPARED )
            {
                //引擎已经prepared后，调用，切换surface
                if( null != mRenderSurface &&
                        !mRenderSurface.isValid() )
                {
                    Logger.e( logTag , "mVideoSurface is invalid" );
                }
                if( null != nativePlayer )
                {
                    nativePlayer.setVideoSurface( mRenderSurface );
                }
            }
        }
        catch( Exception e )
        {
            Logger.printException( logTag , e );
        }
    }

    @Override
    public
    String
    getStreamDumpInfo()
    {
        String info = null;
        if( null != nativePlayer )
        {
            try
            {
                // The native byte dump is decoded as UTF-8 and trimmed; without a wrapper or data
                // the result is null.
                byte[] data = nativePlayer.getStreamDumpInfo();

                if( data != null )
                {
                    info = new String( data , "UTF-8" ).trim();
                    if( !TextUtils.isEmpty( info ) )
                    {
                        Logger.i( logTag , "getStreamDumpInfo()=" + info );
                    }
                }
            }
            catch( Throwable e )
            {
                Logger.printException( logTag , e );
            }

        }
        return info;
    }

    @Override
    public
    void
    setPreloadSize( long size )
    {
    }

    @Override
    public
    void
    setHeaders( Map<String, String> headers )
    {
        // Only the map reference is stored; applyHeaders sends the entries on the next open, so
        // changes after open do not reach the current native player.
        this.headers = headers;
    }

    private
    void
    applyHeaders()
    {
        // Each entry goes out as string parameter 33 with the key and value as the first two
        // strings and the other two empty.
        if( nativePlayer != null && headers != null )
        {
            if( headers.size() > 0 )
            {
                for( Map.Entry<String, String> entry : headers.entrySet() )
                {
                    Logger.i( logTag , "header : key ==" + entry.getKey().toString() );
                    nativePlayer.setExtraStringParameters( CNS_PLAYER_SET_HTTPHEAD_EX , entry
                            .getKey().toString() , entry.getValue().toString() , "" , "" );
                }
            }
        }
    }

    @Override
    public
    long
    getOpenFileTimeMs()
    {
        try
        {
            // Long param 65 is returned only when positive; zero, negative answers or any
            // exception, including a missing wrapper, give 0.
            long bufferSize = nativePlayer.getLongParam( 65 );
            if( bufferSize > 0 )
            {
                return bufferSize;
            }
        }
        catch( Throwable e )
        {
            Logger.printException( logTag , e );
        }
        
        return 0;
    }

    // 把对外的参数id转换为内核参数id，不支持时返回-1
    private
    int
    toNativeParamId( int id )
    {
        // For example, 4097 maps to 48 and 4098 to 49; any other id returns -1.
        int nativeId = -1;
        switch( id )
        {
            case 4097:
                nativeId = 48;
                break;
            case 4098:
                nativeId = 49;
                break;
            default:
                break;
        }
        return nativeId;
    }

    @Override
    public
    long
    getLongParameter( int id )
    {
        // Ids with no native mapping raise IllegalArgumentException instead of querying the native
        // player.
        int nativeId = toNativeParamId( id );
        if( nativeId < 0 )
        {
            throw new IllegalArgumentException( "Illegal parameter." );
        }
        try
        {
            return nativePlayer.getLongParam( nativeId );
        }
        catch( Throwable e )
        {
            throw e;
        }
    }

    private
    void
    setupDrm( Object drmInfo , int schemeType )
    {
        // Payloads other than byte arrays are ignored. Scheme 0 creates the real DRM controller
        // and any other value a dummy one.
        if( drmInfo instanceof byte[] )
        {
            DrmController drm;
            try
            {
                if( false )
                {
                    throw (UnsupportedDrmException) null;
                }
                if( schemeType == 0 )
                {
                    drm = DrmFactory.createDrm();
                }
                else
                {
                    drm = DrmFactory.createDummyDrm();
                }
            }
            catch( UnsupportedDrmException e )
            {
                Logger.printException( logTag , e );
                drm = null;
            }
            int errorCode;
            if( null == drm )
            {
                Logger.e( logTag , "unsupport drm, DRM scheme type:" + schemeType );
                errorCode = 112202;
            }
            else
            {
                // The session is stored before openSession, so resetPlayer closes and releases it
                // even if opening fails.
                drmSession = drm;
                drm.setHighSecurity( true );
                drm.setUserAgent( provisionUrl );
                drm.setLicenseUrl( licenseUrl );
                drm.setListener( drmListener );
                try
                {
                    // The payload is decoded as UTF-8 and opened with the license URL; the result
                    // comes back through drmListener as a posted message.
                    drm.openSession( new String( (byte[]) drmInfo , Charset.forName( "UTF-8" ) ) );
                    errorCode = 0;
                }
                catch( Exception e )
                {
                    Logger.printException( logTag , e );
                    errorCode = 112201;
                }
            }
            // A missing controller reports 112202 and a failed open 112201, each with lastPosition
            // as param1 and the code as param2, then stopPlayer tears down.
            if( errorCode != 0 )
            {
                notifyListener( errorCode , (int) lastPosition , errorCode , null );
                try
                {
                    stopPlayer();
                }
                catch( Exception e )
                {
                    Logger.printException( logTag , e );
                }
            }
        }
    }

    private
    void
    setupMediaCrypto()
    {
        // Does nothing without a DRM session. A null MediaCrypto reports 112203 and stops;
        // otherwise it is kept and handed to the native player with flag 1.
        if( null != drmSession )
        {
            MediaCrypto crypto;
            try
            {
                if( false )
                {
                    throw (IllegalAccessException) null;
                }
                crypto = drmSession.getMediaCrypto();
            }
            catch( IllegalAccessException e )
            {
                Logger.printException( logTag , e );
                crypto = null;
            }
            if( null == crypto )
            {
                Logger.e( logTag , "create mediacrypto err." );
                notifyListener( 112203 , (int) lastPosition , 0 , null );
                try
                {
                    stopPlayer();
                }
                catch( Exception e )
                {
                    Logger.printException( logTag , e );
                }
            }
            else
            {
                mediaCrypto = crypto;
                nativePlayer.setMediaCrypto( crypto , 1 );
            }
        }
    }

    @Override
    public
    void
    setDrmInfo( String provisionUrl , String licenseUrl )
    {
        Logger.i( logTag , "setDrmInfo, provisionUrl:" + provisionUrl + ", licenseUrl:" + licenseUrl );
        // Must be set before openPlayer, because applyPlayerParams, the surface-before-prepare
        // check and the prepared handling all read licenseUrl; resetPlayer clears both URLs.
        this.provisionUrl = provisionUrl;
        this.licenseUrl = licenseUrl;
    }

    /**
     * Returns 1 or 0 for CNS_PLAYER_PARAMETER_USE_MEDIACODEC. It needs API 16 or later, a mode
     * other than SOFT and the config flag; only codec types 1 and 3 get a MIME type. With no
     * surface it returns 1, which initDecoder then replaces with 0.
     */
    private int canUseMediaCodec(){
        int ret = 0;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && DECODE_MODE_SOFT != decodeMode
                && TVKMediaPlayerConfig.PlayerConfig.is_use_mediacodec.getValue() )
        {
            String mime = null;
            switch( videoCodecType )
            {
                case 1://VIDEO_CODEC_H264:
                    mime = "video/avc";
                    break;
                case 3://VIDEO_CODEC_H265:
                    mime = "video/hevc";
                    break;
            }
            if( null == mRenderSurface )
            {
                ret = 1;
            }
            else if( CodecCapability
                    .isDecoderDisabled( context , mime ) )
            {
                ret = 0;
            }
            else if( null == mime )
            {
                Logger.w( logTag , "videoType is null" );
                ret = 0;
            }
            else if( !TextUtils.isEmpty( mime ) && !CodecCapability.isDecoderSupported( mime , true ,
                    videoWidth , videoHeight ) )
            {
                Logger.w( logTag ,
                        "This device is not support " + mime + " " + videoWidth + "x" +
                                videoHeight + " !" );
                ret = 0;
            }
            else
            {
                ret = 1;
            }
        }
        return ret;
    }
    /**
     * Returns the value initDecoder sends as CNS_PLAYER_PARAMETER_DISABLE_HARD_DECODE. HARDWARE
     * mode gives 0, codec types other than 3 give 1, and type 3 gives 1 when offline, on two
     * specific Build.MODEL values, or when the soft HEVC level reaches the level required for the
     * frame size.
     */
    private int isDecodeAllowed(){
        int ret = 0;
        if(DECODE_MODE_HARDWARE == decodeMode){
            ret = 0;
        }
        else if( videoCodecType == 3 )//VIDEO_CODEC_H265:
        {
            if( offline || ( !TextUtils.isEmpty( Build.MODEL ) &&
                    ( "PRO 7 Plus".equals( Build.MODEL )|| "PRO 7-H".equals( Build.MODEL )) ) )
            {//offline
                ret = 1;
            }
            else if( CodecCapability.getSoftHevcLevel() < CodecCapability
                    .getRequiredLevel( videoWidth , videoHeight ) )
            {
                ret = 0;
            }
            else
            {
                ret = 1;
            }
        }
        else{
            ret = 1;
        }
        return ret;
    }

    /**
     * Called by startPlayer just before the native start, once prepare has supplied size and codec
     * type. It attaches the surface, optionally forces id 54, then sends the hard-decode and
     * MediaCodec switches; it always returns true.
     */
    private
    boolean
    initDecoder()
    {
        if( null != mRenderSurface )
        {
            Logger.i( logTag , "initDecoder view is not null " );
            if( null != nativePlayer )
            {
                nativePlayer.setVideoSurface( mRenderSurface );
            }
        }
        // On API 19 with the config on, a frame below 921600 pixels sends id 54 value 1; for
        // example 640x480 is 307200 pixels and qualifies, while an unknown size of 0 never does.
        if( TVKMediaPlayerConfig.PlayerConfig.is19_480p_below_force_soft.getValue()
                && 19 == Build.VERSION.SDK_INT
                && videoWidth != 0
                && videoHeight != 0
                && videoWidth * videoHeight < 921600 && null!=nativePlayer)
        {
            nativePlayer.setExtraIntegerParameters( 54 ,
                    1 , 0 , 0 );
        }
        // Both stay 0 if an exception interrupts the checks, and those zeros are still sent.
        int mediacodecEnable = 0;
        int disableHardDecode = 0;
        //查看是否允许用硬解
        try
        {
            mediacodecEnable = canUseMediaCodec();
            if( null == mRenderSurface )
            {
                Logger.w( logTag ,
                        "This device is not support view is null" );
                mediacodecEnable = 0;
            }
            disableHardDecode = isDecodeAllowed();

        }
        catch( Exception e )
        {
            Logger.e( logTag , "get API_level failed !!" + e.toString() );
        }
        nativePlayer.setExtraIntegerParameters( CNS_PLAYER_PARAMETER_DISABLE_HARD_DECODE ,
                disableHardDecode , 0 , 0 );
        nativePlayer.setExtraIntegerParameters( CNS_PLAYER_PARAMETER_USE_MEDIACODEC ,
                mediacodecEnable , 0 , 0 );
        if( TVKMediaPlayerConfig.PlayerConfig.mediacodec_set_input_buffer_size.getValue() || ( !TextUtils.isEmpty(
                Build.MODEL ) && Build.MODEL.equals( "vivo X5L" ) ) )
        {
            // The value sent is width times height, for example 1920 * 1080 = 2073600.
            nativePlayer.setExtraIntegerParameters( CNS_PLAYER_PARAMETER_CANCEL_MEDIACODEC_INPUTBUFFER ,
                    videoWidth * videoHeight , 0 , 0 );
        }
        return true;
    }

    @Override
    public
    void
    setOfflineType( String storageType , String videoType )
    {
        // Only "offline" sets the flag and no value clears it here; resetPlayer clears it. It lets
        // software HEVC skip the level check in isDecodeAllowed and getDecodeCap.
        if( "offline".equals( storageType ) )
        {
            offline = true;
        }
    }

    @Override
    public
    int
    captureImageInTime( String tmpImagePath , int format , int sampleSize , int enablePostProcess ,
            int pixelConfig , int quality , long timeMs )
    {
        if( null != nativePlayer )
        {
            // A negative capture id means the native player could not set up capture, and -1 is
            // returned. Otherwise capture starts at the current position, the last argument is 1
            // or 0 by config, and the id is returned so callbacks can be matched.
            int appId = nativePlayer.initImageCapture( tmpImagePath , format );
            if( appId < 0 )
            {
                Logger.e( logTag , "CaptureImageWithPosition, app id failed " );
                return -1;
            }
            else
            {
                if( TVKMediaPlayerConfig.PlayerConfig.enable_capture_use_libyuv.getValue() )
                {
                    nativePlayer.captureImage( appId , getCurrentPositionMs() , sampleSize ,
                            enablePostProcess , "" , pixelConfig , quality , timeMs , 1 );
                }
                else
                {
                    nativePlayer.captureImage( appId , getCurrentPositionMs() , sampleSize ,
                            enablePostProcess , "" , pixelConfig , quality , timeMs , 0 );
                }
                return appId;
            }
        }
        return -1;
    }


    private
    void
    resumePlayer()
    {
        try
        {
            // Resume acts only from PAUSED; other states are logged and left as they are.
            if( playerState != TVK_MEDIA_PLAYER_STATE_PAUSED )
            {
                Logger.e( logTag , "resume, state error, state: " + playerState );
            }
            else
            {

                // A nonzero native result is thrown unchecked and the state stays PAUSED.
                if( nativePlayer.resume() != 0 )
                {
                    throw new Exception( "resume failed!!" );
                }

                playerState = TVK_MEDIA_PLAYER_STATE_PLAYING;
            }
        }
        catch( Throwable e )
        {
            throw rethrowUnchecked( e );
        }
    }

    /**
     * Synchronized so two concurrent start() calls cannot both run initDecoder and the native
     * start. From START_PREPARED it starts fresh; from any other state it resumes.
     */
    private
    synchronized
    void
    startPlayer()
    {
        try
        {
            if( playerState == TVK_MEDIA_PLAYER_STATE_START_PREPARED )
            {
                initDecoder();
                if( nativePlayer.start() != 0 )
                {
                    throw new Exception( "start failed!!" );
                }

                playerState = TVK_MEDIA_PLAYER_STATE_PLAYING;
            }
            else
            {
                resumePlayer();
            }
        }
        catch( Throwable e )
        {
            throw rethrowUnchecked( e );
        }
    }
    /**
     * Called by the native layer on its own threads. Events are posted to eventHandler instead of
     * handled here, while frame, IO and capture calls go straight to their listeners on the
     * calling thread.
     */
    private
    ITVKPlayerNativeCallBack
            nativeCallback = new ITVKPlayerNativeCallBack()
    {

        @Override
        public
        void
        onEvent( int id , final byte[] data , long param1 , long param2 )
        {
            Logger.i( logTag ,
                    "mNativeCallback, id: " + id + ", param1: " + param1 + ", param2: " + param2 );
            // The long params are cast to int for Message.arg1 and arg2, and the byte payload
            // travels as msg.obj.
            MessageUtils.sendMessage( eventHandler , id , (int) param1 , (int) param2 , data );
        }

        @Override
        public
        void
        onVideoData_YUV( byte[] yData , byte[] uData , byte[] vData ,
                         int format , int isMultiPlaneYUV ,
                         int width , int height , int rotation , long timestamp , int frameType )
        {
            if( frameCallback != null )
            {
                // Only the plane arrays, size, format and timestamp reach the listener; rotation,
                // frame type and the multi-plane flag are dropped.
                frameCallback.onVideoYuvOutput( yData , uData , vData , width , height , format , timestamp );
            }
        }

        @Override
        public
        void
        onVideoData_RGB( byte[] rgba , int frameWidth , int frameHeight ,
                         int format , int rotateDegree , long timestamp )
        {
            if( frameCallback != null )
                frameCallback.onVideoOutput( rgba , frameWidth , frameHeight , format , timestamp );
        }

        @Override
        public
        void
        onVideoData_multitrack( TVKVideoFrameParams[] p , long ts , int el )
        {

        }

        @Override
        public
        void
        onAudioData_PCM( byte[] pcmData , int channels , int sampleRate , long timestamp )
        {
            if( frameCallback != null )
                frameCallback.onAudioOutput( pcmData , channels , sampleRate , timestamp );
        }

        @Override
        public
        void
        onSubtitleData( byte[] subData , int w , int h , byte[] rect , int size )
        {

        }

        @Override
        public
        void
        onMediaCodecFormatChange( int type , int sampleRate , int channelCount , int w , int h ,
                                  int mediaCodecFlag , int invalidFrameTailCount )
        {
            // Codec format details are packed into a RenderParams and sent as event 16 with both
            // int params 0.
            RenderParams data = new RenderParams();

            data.value1 = sampleRate;
            data.value2 = channelCount;
            data.value3 = w;
            data.value4 = h;
            data.value5 = mediaCodecFlag;
            data.value6 = invalidFrameTailCount;

            notifyListener( 16 , 0 , 0 , data );
        }

        @Override
        public
        boolean
        allowAudioPassThrough( int originFormat , int channelCount )
        {
            // Audio passthrough is always refused.
            return false;
        }

        @Override
        public
        long
        decryptIOOpen( String url )
        {
            // File IO for the native player goes to the request listener; without one each call
            // returns -1.
            if( ioCallback != null )
                return ioCallback.openFile( url );
            else
                return -1;
        }

        @Override
        public
        long
        decryptIORead( String url , byte[] data , int size , long pos )
        {
            if( ioCallback != null )
                return ioCallback.readFile( url , data , size , pos );
            else
                return -1;
        }

        @Override
        public
        long
        decryptIOClose( String url )
        {
            if( ioCallback != null )
                return ioCallback.closeFile( url );
            else
                return -1;
        }

        /**
         * capture成功，回调bitmap
         */
        @Override
        public
        void
        onCaptureSucceed( int appId , long timeMs , int width , int height , Bitmap data , int costMs )
        {
            if( captureCallback != null )
            {
                captureCallback.onCaptureSucceed( appId , timeMs , width , height , data , costMs );
            }
        }

        /**
         * capture失败回调
         */
        @Override
        public
        void
        onCaptureFailed( int appId , int failedFlag )
        {
            if( captureCallback != null )
            {
                captureCallback.onCaptureFailed( appId , failedFlag );
            }
        }

        /**
         * 获取解码能力
         */
        @Override
        public
        boolean
        getDecodeCap( int kind , int videoType , int vWidth , int vHeight )
        {
            // On API 19 with the config on, small frames force software: for example 640x360
            // (230400 pixels, under 921600) returns false for kind 2 and true for kind 1.
            if( TVKMediaPlayerConfig.PlayerConfig.is19_480p_below_force_soft.getValue()
                    && 19 == Build.VERSION.SDK_INT
                    && vWidth != 0
                    && vHeight != 0
                    && vWidth * vHeight < 921600 )
            {
                if( kind == 2 )//CAP_KIND_HARD_DEC
                {
                    return false;
                }
                else if( kind == 1 )//CAP_KIND_SOFT_DEC
                {
                    return true;
                }
            }
            if( kind == 2 )//CAP_KIND_HARD_DEC
            {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                        && DECODE_MODE_SOFT != decodeMode
                        && TVKMediaPlayerConfig.PlayerConfig.is_use_mediacodec.getValue() )
                {
                    // On API 21 and 22, hardware decoding is refused while no surface is set.
                    if( null == mRenderSurface && ( 21 == Build.VERSION.SDK_INT
                            ||
                            22 == Build.VERSION.SDK_INT ) )
                    {
                        Logger.w( logTag ,
                                "This device is not support view is null" );
                        return false;
                    }
                    String mime = null;
                    // Type 1 maps to AVC, 3 to HEVC and 6 to Dolby Vision; any other type has no
                    // MIME type and hardware is refused.
                    switch( videoType )
                    {
                        case 1:
                            mime ="video/avc";
                            break;
                        case 3:
                            mime ="video/hevc";
                            break;
                        case 6:
                            mime ="video/dolby-vision";
                            break;
                        default:
                            break;
                    }
                    if( null != mRenderSurface && CodecCapability.isDecoderDisabled( context , mime ) )
                    {
                        return false;
                    }
                    else
                    {
                        if(TextUtils.isEmpty(mime)){
                            return false;
                        }
                        else if( !TextUtils.isEmpty( mime ) && !CodecCapability.isDecoderSupported( mime , true ,
                                videoWidth , videoHeight ) )
                        {
                            Logger.w( logTag ,
                                    "This device is not support " + mime + " " + videoWidth + "x" +
                                            videoHeight + " !" );
                            return false;
                        }
                        else
                        {
                            return true;
                        }
                    }
                }

                return false;
            }
            else if( kind == 1 )//CAP_KIND_SOFT_DEC
            {
                // HARDWARE mode, set by DRM, refuses software decoding outright.
                if( DECODE_MODE_HARDWARE == decodeMode )
                {//硬解不允许软解码
                    return false;
                }

                if( videoType == 3 )//VIDEO_CODEC_H265:
                {
                    // For type 3 the soft HEVC level must reach the level needed for the size,
                    // unless offline or on one of two specific Build.MODEL values.
                    if( !offline && ( TextUtils.isEmpty( Build.MODEL )
                            || !"PRO 7 Plus".equals( Build.MODEL ) && !"PRO 7-H".equals( Build.MODEL ) ) )
                    {
                        if( CodecCapability.getSoftHevcLevel() < CodecCapability
                                .getRequiredLevel( vWidth , vHeight ) )
                        {
                            return false;
                        }
                    }
                }

                return true;
            }

            return false;
        }
    };

    @Override
    public
    void
    setHeadphonePlug( int outputMode , boolean isOpenSoundOutput )
    {
        if( null != nativePlayer )
        {
            // Forwarded only when a wrapper exists; nothing is cached for the next open.
            nativePlayer.setHeadPhonePlug( outputMode , isOpenSoundOutput );
        }
    }


    private static
    class
    AudioTrackInfo
    {
        /**
         * -1 means not yet added to the native player; applyAudioTrack then calls addAudioTrack
         * and stores the new id.
         */
        int
                trackId = -1;
        String
                trackUrl = "";
    }

    /**
     * Exceptions from the listener are caught and logged, so a failing listener cannot break the
     * handler thread or the error paths that call this.
     */
    private
    void
    notifyListener( int eventId , int param1 , int param2 , Object obj )
    {
        try
        {
            if( eventCallback != null )
            {
                eventCallback.onEvent( eventId , param1 , param2 , obj );
            }
        }
        catch( Throwable e )
        {
            Logger.printException( logTag , e );
        }
    }
    /**
     * States are compared numerically in start() and setSurface, so their order from INITED to
     * STOPED is relied on.
     */
    private static final int TVK_MEDIA_PLAYER_STATE_INITED          = 10001;
    private static final int TVK_MEDIA_PLAYER_STATE_IDLE_PREPARING  = 10002;
    private static final int TVK_MEDIA_PLAYER_STATE_START_PREPARED  = 10003;
    private static final int TVK_MEDIA_PLAYER_STATE_PLAYING         = 10004;
    private static final int TVK_MEDIA_PLAYER_STATE_PAUSED          = 10005;
    private static final int TVK_MEDIA_PLAYER_STATE_STOPING         = 10006;
    private static final int TVK_MEDIA_PLAYER_STATE_STOPED          = 10007;
    //当前播放状态
    private
    int
            playerState;
    /**
     * -1 means unknown; getDurationMs fills it lazily and the append-start case re-reads it.
     */
    private
    long
            duration = -1;
    /**
     * Last known position; openPlayer sets it to the start position and it is the param1 of the
     * DRM, codec and decoder failure events.
     */
    private
    long
            lastPosition = -1;
    private
    Surface
            mRenderSurface = null;
    private
    int
            videoWidth = 0;
    private
    int
            videoHeight = 0;
    /**
     * -1 until prepare reads long param 9; resetPlayer sets it back to -1.
     */
    private
    int
            videoCodecType = -1;
    private
    boolean
            offline = false;
    @Override
    public
    void
    setNextDataSource( String nextDataSource )
    {
        if( nativePlayer != null )
        {
            // Forwarded only when a wrapper exists; nothing is cached.
            nativePlayer.setNextDataSource( nextDataSource );
        }
    }
    /**
     * Returns to INITED. The field is nulled before release so later calls see no wrapper; the
     * thread is recycled. Playback-only state is cleared (listener, surface, decode mode, formats,
     * offline flag, DRM), while extraParams, headers, speed, mute, gain, loopback and audio tracks
     * stay for replay on the next open.
     */
    private
    void
    resetPlayer()
    {
        Logger.i( logTag , "reset " );
        playerState = TVK_MEDIA_PLAYER_STATE_INITED;
        TVKPlayerNativeWrapper
                ssnativePlayer = nativePlayer;
        nativePlayer = null;
        if( ssnativePlayer != null )
        {
            ssnativePlayer.reset();
            ssnativePlayer.release();
        }
        try
        {
            if( handlerThread != null )
            {
                ThreadManager.getInstance().recycle( handlerThread , eventHandler );
                handlerThread = null;
            }
        }
        catch( Throwable e )
        {
        }
        eventHandler = null;
        videoCodecType = -1;
        eventCallback = null;
        autoPlayReadyEventReached = false;
        this.mRenderSurface = null;
        this.decodeMode = DECODE_MODE_AUTO;
        videoFrameFormat = PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_NONE;
        audioFrameFormat = PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_NONE;
        offline = false;
        drmState = 0;
        licenseUrl = null;
        provisionUrl = null;
        // The DRM session is closed and released here, whether setup succeeded or failed.
        if( null != drmSession )
        {
            drmSession.closeSession();
            drmSession.release();
            drmSession = null;
        }
    }

    // 不声明受检异常而原样抛出
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrowUnchecked( Throwable thrown ) throws T
    {
        throw (T) thrown;
    }

    private static final int PLAYER_MULTI_DECODE_THREAD_COUNT = 18;
    private static final int PLAYER_SDK_VER = 58;
    //用作设置cookie 或者USERAGENT的
    private static final int CNS_PLAYER_SET_HTTPHEAD_EX = 33;
    private static final int CNS_PLAYER_PARAMETER_CANCEL_MEDIACODEC_INPUTBUFFER = 59;
    //播放器是否使用MediaCodec
    private static final int CNS_PLAYER_PARAMETER_USE_MEDIACODEC          = 60;
    private static final int CNS_PLAYER_PARAMETER_DISABLE_HARD_DECODE     = 61;

    /**
     * Set by native event 12 so event 29 goes out only once; resetPlayer clears it.
     */
    private boolean autoPlayReadyEventReached   = false;

    /**
     * DECODE_MODE_AUTO, SOFT or HARDWARE: disableMediaCodec sets SOFT, a license URL sets
     * HARDWARE, and resetPlayer restores AUTO.
     */
    private
    int
            decodeMode              = 0;
    /**
     * Milliseconds from key 46; -1 until set, and zero or negative values arm no prepare timeout.
     */
    private int prepareTimeout = -1;
    private static final int DECODE_MODE_AUTO = 0;
    private static final int DECODE_MODE_SOFT = 1;
    private static final int DECODE_MODE_HARDWARE = 2;

    /**
     * Decode mode from native event 30 (msg.arg2), read by getDecodeType.
     */
    private
    int
            videoDecodeMode         = 2;
    private
    PLAYER_AVFRAME_TYPE
            videoFrameFormat        = PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_NONE;
    private
    PLAYER_AVFRAME_TYPE
            audioFrameFormat        = PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_NONE;

    private                    String                                             licenseUrl             = null;
    private                    String                                             provisionUrl           = null;
    /**
     * 0 while DRM is pending or unused, 1 once the session completed, -1 after a DRM error; the
     * PREPARED case sends event 2 only at 1 when a license URL is set.
     */
    private                    int                                                drmState               = 0;
    private                    MediaCrypto                                        mediaCrypto;
    private                    DrmController                                      drmSession;
    /**
     * Holds the selected track name, the key into audioTracks, and not a URL.
     */
    private                    String                                             audioTrackUrl          = null;
    private                    Map<String, AudioTrackInfo>                        audioTracks            = new HashMap<String, AudioTrackInfo>();

    //    drm回调listener
    private DrmController.DrmListener drmListener       = new DrmController.DrmListener() {
        @Override
        public
        void
        onReady() {
            MessageUtils.sendMessage( eventHandler, ENGINE_EV_DRM_COMPLETED,
                    0, 0, null);
        }
        @Override
        public
        void
        onError(Exception exception){
            MessageUtils.sendMessage( eventHandler, ENGINE_EV_DRM_ERROR,
                    0, 0, null);

        }};
}
