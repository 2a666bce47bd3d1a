package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.ITVKPlayManager;
import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.MessageUtils;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamBuilder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkmonet.process.MonetProcess;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKMediaPlayer;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerMsg;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.player.ITVKPlayerBase;
import com.tencent.qqlive.multimedia.tvkplayer.player.TVKPlayerBaseFactory;
import com.tencent.qqlive.multimedia.tvkplayer.renderview.TVKPlayerVideoView;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdItem;
import com.tencent.qqlive.multimedia.tvkplayer.videoad.AdManager2;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class MediaPlayerManager implements ITVKMediaPlayer {

    private String                        logTag                      = "MediaPlayerMgr[TVKMediaPlayerManager.java]";
    private int                           mgrState                    = 100001;
    private String                        playUrl                     = null;
    private String[]                      backupUrls                  = null;
    private String                        captureUrl                  = null;
    private TVKNetVideoInfo               netVideoInfo                = null;

    private StringBuilder                 logBuilder;

    private ITVKPlayerBase                player                      = null;

    private TVKVideoInfo                  videoInfo;

    private AdManager2                    adManager2;
    private List<AdItem>                  adItems2                    = null;

    private boolean                       accurateStartEnabled        = false;

    private Context context;
    private PlayerListener playerListener;
    private TVKPlayerVideoView videoView;

    private boolean                       isSeeking                   = false;

    private Map<String, String>           cdnHttpHeaders              = null;
    private TVKPlayerVideoInfo            playerVideoInfo             = null;
    private TVKUserInfo                   userInfo                    = null;
    private int                           playId2                     = -1;

    private ITVKPlayManager            playManager                 = null;

    private long                          endPosition                 = 0;
    private long                          lastCheckPos                = 0;
    private long                          lastSeekTime                = 0;

    private float                         playbackSpeed               = -1;

    private long                          duration                    = 0;

    private boolean                       autoPlayFlag2               = false;

    private boolean                       adSkipFlag                  = false;

    private float                         audioGainRatio              = 1.0f;

    private int                           formatType                  = 0;

    private boolean isFirstFrame = false;

    private FormatHelper formatHelper;

    private boolean                       resetDecoderOnDefSwitch     = TVKMediaPlayerConfig.PlayerConfig.reset_decoder_on_def_switch.getValue();

    // 记录播放器类型
    private int                           playerType                  = 1;

    private int                           lastErrorCode;

    private volatile boolean isEnded = false;

    private String drmUrl = null;
    private String audioTrack = null;
    private MonetProcess monetProcess = null;

    private int audioRetryCount = 0;

    // 播放器底层事件转发到消息处理
    private ITVKPlayerBase.IPlayerBaseCallBack playerCallBack = new ITVKPlayerBase.IPlayerBaseCallBack()
    {
        @Override
        public void onEvent( int what, int arg1, int arg2, Object obj )
        {
            MessageUtils.sendMessage( MediaPlayerManager.this.handler, what, arg1, arg2, obj );
        }
    };

    /**
     * Builds a new player of the given kind, stores it in the player field and configures it fully
     * before any URL is opened. Kind 1 is the system player, 2 is the self-developed player forced
     * to hardware decoding, and 3 is the self-developed player forced to software decoding. Any
     * other value leaves the previous player in place, or null, so the next line throws. Later
     * steps can override the decoder choice made here.
     */
    private void createPlayer( int playType2) {

        playerType = playType2;

        if(playerListener!= null)
        {

            if ( 1 == playerType )
            {
                // Listeners learn the player kind before creation: 1 for the system player and 2
                // for any other value, so kinds 2 and 3 both report 2.
                playerListener.onInfo( this,  31, 1);

            }
            else
            {
                playerListener.onInfo( this,  31, 2);
            }

            dispatchEvent( 100 ,0, 0, "", null );

        }

        if ( 1 == playType2 )
        {
            // 设置系统播放器
            player = TVKPlayerBaseFactory.CreateSystemMediaPlayer( context, videoView );
        }
        else if ( 2 == playType2 )
        {
            // 设置自研播放器
            try
            {
                // A construction failure is reported with type 0 and code 111006, then rethrown as
                // TVKInternException so that the open methods can tell it apart from other errors.
                player = TVKPlayerBaseFactory.CreateSelfDevelopedMediaPlayer( context );
            }
            catch ( Exception e )
            {
                reportCreatePlayer( 0, 111006 );
                throw new TVKInternException( 111006, e.toString() );
            }
            player.forcedToHardareDecoder();
        }
        else if( 3 == playType2 )
        {
            // 设置自研播放器
            try
            {
                player = TVKPlayerBaseFactory.CreateSelfDevelopedMediaPlayer( context );
            }
            catch ( Exception e )
            {
                reportCreatePlayer( 0, 111006 );
                throw new TVKInternException( 111006, e.toString() );
            }
            player.forcedToSoftwareDecoder();
        }

        player.setPlayerCallBack( playerCallBack );

        // If the device strategy disables hardware decoding, software decoding is forced even for
        // kind 2. This overrides the forcedToHardareDecoder call above.
        if(!TVKPlayerStrategy.isEnabledHWDec(context))
        {
            player.forcedToSoftwareDecoder();
        }

        // Raw frame output in RGB565 or YUV is only set up together with forced software decoding.
        // The PCM audio output further down does not force a decoder.
        if (playerVideoInfo != null && Integer.toString(TVKPlayerMsg.PLAYER_VIDEO_FRAME_OUTPUT_FORMAT_RGB).equalsIgnoreCase(playerVideoInfo.getConfigMapValue("video_frame_output", "")))
        {
            player.forcedToSoftwareDecoder();
            player.setVideoFrameOutput(ITVKPlayerBase.PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_V_RGB565);
        }
        else if (playerVideoInfo != null && Integer.toString(TVKPlayerMsg.PLAYER_VIDEO_FRAME_OUTPUT_FORMAT_YUV).equalsIgnoreCase(playerVideoInfo.getConfigMapValue("video_frame_output", "")))
        {
            player.forcedToSoftwareDecoder();
            player.setVideoFrameOutput(ITVKPlayerBase.PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_V_YUV);
        }

        // setPlayerCallBack is called a second time here with the same callback; both calls
        // register playerCallBack.
        player.setPlayerCallBack( playerCallBack );
        player.setIOReaderCallBack(encryptFileCallBack);
        player.setVideoCaptureCallBack(captureCallBack);

        int timeoutSec = 0;

        if (netVideoInfo != null)
        {
            // Timeouts depend on whether the current definition ranks above "shd". For example, a
            // configured value of 10 is passed as 10000 ms to both parameter 44 and parameter 46.
            // The system player (kind 1) uses the buffer_timeout values instead of the self-player
            // prepared timeouts.
            if (ParseUtils.compareDefn( netVideoInfo.getCurDefinition().getDefn(), "shd") > 0)
            {

                timeoutSec = TVKMediaPlayerConfig.PlayerConfig.selfplayer_onprepared_timeout_1080p.getValue();

                if( 1 == playType2 )
                {
                    timeoutSec = TVKMediaPlayerConfig.PlayerConfig.buffer_timeout_1080.getValue();
                }

                player.setExtraParameters(44, 0, timeoutSec * 1000L, 0L);

                // This product is int arithmetic, unlike the long arithmetic on the line above, so
                // a very large configured second count would overflow here.
                player.setExtraParameters(46, timeoutSec * 1000);

            }
            else
            {
                timeoutSec = TVKMediaPlayerConfig.PlayerConfig.selfplayer_onprepared_timeout_1080p_below.getValue();

                if( 1 == playType2 )
                {
                    timeoutSec = TVKMediaPlayerConfig.PlayerConfig.buffer_timeout_1080_below.getValue();
                }

                player.setExtraParameters(44, 0, timeoutSec * 1000L, 0L);

                player.setExtraParameters(46, timeoutSec * 1000);

            }
        }

        // 答题直播
        if (playerVideoInfo != null && "QAGame".equals(playerVideoInfo.getConfigMapValue("live_type", "")))
        {

            player.setExtraParameters(45,
                    TVKMediaPlayerConfig.PlayerConfig.max_play_timeout_dati.getValue() * 1000,
                    TVKMediaPlayerConfig.PlayerConfig.max_retry_times_dati.getValue(), 0L);
        } else {
            player.setExtraParameters(45,
                    TVKMediaPlayerConfig.PlayerConfig.max_play_timeout.getValue() * 1000,
                    TVKMediaPlayerConfig.PlayerConfig.max_retry_times.getValue(), 0L);
        }

        // The format type is always set first. Play type 8 on the system player then overwrites it
        // with 2, and the video_composition mode later overwrites it with 9, so the last call
        // wins.
        player.setExtraParameters(3, formatType);
        if(playerVideoInfo!=null&&playerVideoInfo.getPlayType() == 8){
            if(playType2 == 1){
                player.setExtraParameters(3, 2);
            }
        }

        applyExtraParameters();

        if( autoPlayFlag2 )
        {
            // Loop and mute state survive player re-creation only because they are reapplied here
            // from the manager fields.
            player.setLoopback(autoPlayFlag2, lastCheckPos, lastSeekTime);
        }
        if( adSkipFlag )
        {
            player.setOutputMute(adSkipFlag);
        }
        if(audioGainRatio != 1.0f) {
            player.setAudioGainRatio(audioGainRatio);
        }

        // prepareProcess runs before the monet check, presumably so that monetProcess exists when
        // quick_switch_surface_view is configured. The effects are only attached and prepared when
        // at least one is present.
        if (playerVideoInfo != null && playerVideoInfo.configMapContainsKey("quick_switch_surface_view"))
        {
            prepareProcess();
        }

        if (null != monetProcess) {
            if (monetProcess.getEffectCount() > 0){
                Logger.i( logTag, "setPlayerParams, current effect size > 0, now prepare monet process " );
                player.setMonetProcess(monetProcess);
                monetProcess.prepare();
            }
        }
        // A pending audio track selection is reapplied to the new player. If the track already has
        // a play URL it is switched directly; otherwise the URL is fetched first.
        if(!TextUtils.isEmpty(audioTrack)) {
            if (videoInfo != null) {
                TVKNetVideoInfo.AudioTrackInfo audioTrackInfo = videoInfo.getAudioTrackByTrackName( audioTrack );
                if( audioTrackInfo != null ){

                    if( null != audioTrackInfo.getAudioPlayUrl()){
                        switchAudioTrackUrl( audioTrack, videoInfo.getCurAudioTrack() );
                    } else{
                        getAudioTrackUrlSeamless( userInfo, playerVideoInfo, audioTrack );
                    }
                }

            }
        }

        // 播放器多倍速功能
        if (playbackSpeed > 0) {
            player.setPlaySpeedRatio(playbackSpeed);
        }

        // 离线缓存播放功能
        if ( null != playerVideoInfo && (3 == playerVideoInfo.getPlayType()
                || 4 == playerVideoInfo.getPlayType()) )
        {
            player.setConfigMap("offline", "true");
        }

        // CGI duration is in seconds and is passed in ms. For example, 120 becomes 120000. It is
        // only set for play types 2 and 3 and only when the duration is positive.
        if(null != playerVideoInfo && (2 == playerVideoInfo.getPlayType()
                || 3 == playerVideoInfo.getPlayType())&&
                null != netVideoInfo && netVideoInfo.getDuration() > 0){
            player.setCgiDurationMs(netVideoInfo.getDuration()*1000);
        }

        if (playerVideoInfo != null && Integer.toString(TVKPlayerMsg.PLAYER_AUDIO_FRAME_OUTPUT_FORMAT_PCM).equalsIgnoreCase(playerVideoInfo.getConfigMapValue("audio_frame_output", "")))
        {
            player.setVideoFrameOutput(ITVKPlayerBase.PLAYER_AVFRAME_TYPE.PLAYER_AVFRAME_OUTPUT_FORMAT_A_PCM);
        }


        // 添加cdn的http header
        if( null != cdnHttpHeaders && cdnHttpHeaders.size() > 0 ){
            player.setHttpHeader(cdnHttpHeaders);
        }
        if (playerVideoInfo == null || playerVideoInfo.getPlayType() != 1)
        {
            player.setExtraParameters(13, TVKMediaPlayerConfig.PlayerConfig.preload_buffer_size_vod.getValue());
        }
        else
        {
            player.setExtraParameters(13, TVKMediaPlayerConfig.PlayerConfig.preload_buffer_size_livestreaming.getValue());
        }
        if( TVKMediaPlayerConfig.PlayerConfig.use_proxy.getValue() && playManager != null && playManager.isExistP2P())
        {
            player.setExtraParameters(71, 1);
        }
        else
        {
            player.setExtraParameters(71, 0);
        }

        // Buffer pool size (parameter 14) is chosen by priority: min_buffer_mode=1 first, then
        // live streaming (with the QAGame variant), then format types 7 and 8, then DRM with
        // seamless switching, and finally the average size.
        if (  null != playerVideoInfo && 1 == ParseUtils.optInt(playerVideoInfo.getConfigMapValue("min_buffer_mode", ""), 0) )
        {
            player.setExtraParameters( 14,TVKMediaPlayerConfig.PlayerConfig.player_buffer_min_size.getValue() );
        }
        else if (null != playerVideoInfo && playerVideoInfo.getPlayType() == 1)
        {
            // 答题直播
            if (playerVideoInfo != null && "QAGame".equals(playerVideoInfo.getConfigMapValue("live_type", "")))
            {
                player.setExtraParameters( 14, TVKMediaPlayerConfig.PlayerConfig.buffer_pool_livestreaming_dati.getValue());
            }
            else
            {
                player.setExtraParameters(14,TVKMediaPlayerConfig.PlayerConfig.buffer_pool_liveStreaming.getValue());
            }


        }
        else if(formatType == 7 || formatType==8){
            //设置缓存池
            player.setExtraParameters( 14, TVKMediaPlayerConfig.PlayerConfig.buffer_pool_higSize.getValue());
        }else{
            if(!TextUtils.isEmpty(drmUrl) && TVKMediaPlayerConfig.PlayerConfig.enable_switch_decoder_seamlessly.getValue()){
                player.setExtraParameters( 14, TVKMediaPlayerConfig.PlayerConfig.buffer_pool_drm.getValue());
            }
            else {
                player.setExtraParameters( 14, TVKMediaPlayerConfig.PlayerConfig.buffer_pool_avgSize.getValue());
            }
        }

        //设置缓存左阈值
        player.setExtraParameters(1, 0, TVKMediaPlayerConfig.PlayerConfig.min_buffering_time.getValue() * 1000, 0L);

        //设置缓存右阈值
        player.setExtraParameters(2, 0, TVKMediaPlayerConfig.PlayerConfig.max_buffering_time.getValue() * 1000, 0L);

        // 答题直播
        if (playerVideoInfo != null && "QAGame".equals(playerVideoInfo.getConfigMapValue("live_type", "")))
        {
            player.setExtraParameters(6, TVKMediaPlayerConfig.PlayerConfig.primary_url_retry_times_dati.getValue());
            player.setExtraParameters(7, TVKMediaPlayerConfig.PlayerConfig.bak_url_retry_times_dati.getValue());
            player.setExtraParameters(8, TVKMediaPlayerConfig.PlayerConfig.max_retry_times_once_dati.getValue());
        }
        else
        {
            //设置设置主url重试次数
            player.setExtraParameters(6, TVKMediaPlayerConfig.PlayerConfig.primary_url_retry_times.getValue());

            //设置设置备用url重试次数
            player.setExtraParameters(7, TVKMediaPlayerConfig.PlayerConfig.bak_url_retry_times.getValue());

            //设置每次重试url次数
            player.setExtraParameters(8, TVKMediaPlayerConfig.PlayerConfig.max_retry_times_once.getValue());
        }
        if( TVKMediaPlayerConfig.PlayerConfig.least_buffer_size_for_seeking.getValue() > 0 )
        {
            player.setExtraParameters( 21, TVKMediaPlayerConfig.PlayerConfig.least_buffer_size_for_seeking.getValue() );
        }

        if (TVKMediaPlayerConfig.PlayerConfig.hls_keep_alive.getValue()) {
            player.setExtraParameters( 31, 1);
        }

        if ( TVKMediaPlayerConfig.PlayerConfig.is_calculate_sample_diff.getValue())
        {
            player.setExtraParameters(40, 1);
        }

        //切换清晰度时控制是否重建解码器
        if(TVKMediaPlayerConfig.PlayerConfig.reset_decoder_on_def_switch.getValue() || resetDecoderOnDefSwitch)
        {
            player.setExtraParameters(73,1,0L,0L);
        }
        else
        {
            player.setExtraParameters(73,0,0L,0L);
        }
        if(TVKMediaPlayerConfig.PlayerConfig.enable_avsync_latency_compensation.getValue() && !TVKPlayerStrategy.isBackListForLatency()){
            player.setExtraParameters(600,1);
        }
        else{
            player.setExtraParameters(600,0);
        }

        // video_composition mode forces format 3=9 and then applies caller-supplied parameter
        // pairs verbatim. These can override any parameter set earlier. Software decoding defaults
        // to on unless software_play is "false".
        if (null != playerVideoInfo && "video_composition".equals(playerVideoInfo.getConfigMapValue("playmode", "")))
        {
            player.setExtraParameters(3, 9);
            Map<Integer, Integer> params = playerVideoInfo.getVideoEditParametersMap();
            if (null != params)
            {
                for(Map.Entry<Integer, Integer> e : params.entrySet())
                {
                    player.setExtraParameters(e.getKey(), e.getValue());
                    Logger.i( logTag, "moka player config : " + e.getKey() + " - " + e.getValue() );
                }
            }

            boolean isSoft = Boolean.valueOf(playerVideoInfo.getConfigMapValue("software_play", "true"));
            if (isSoft)
            {
                player.forcedToSoftwareDecoder();
            }
        }

        if (TVKMediaPlayerConfig.PlayerConfig.live_dolbyvision_enable.getValue() && audioRetryCount > 0){
            player.setExtraParameters(92, audioRetryCount, 0L, 0L);
        }

        // Accurate start (parameter 82) is enabled either by an explicit config flag or
        // automatically for media shorter than duration_of_accurate_startpos. Both paths require
        // accurateStartEnabled.
        if ( accurateStartEnabled && null != playerVideoInfo && Boolean.valueOf(playerVideoInfo.getConfigMapValue("accurate_start_pos", "false")) )
        {
            player.setExtraParameters(82,1);
        }

        if ( accurateStartEnabled && duration != 0 && TVKMediaPlayerConfig.PlayerConfig.enable_accurate_startpos.getValue() && TVKMediaPlayerConfig.PlayerConfig.duration_of_accurate_startpos.getValue() > duration)
        {
            player.setExtraParameters(82,1);
        }


        if( TVKMediaPlayerConfig.PlayerConfig.enable_audio_resample_use_neon.getValue() )
        {
            player.setExtraParameters(86,1);
        }else{
            player.setExtraParameters(86,0);
        }
        if( TVKMediaPlayerConfig.PlayerConfig.audio_processing_enable_neon.getValue() )
        {
            player.setExtraParameters(87,1);
        }else{
            player.setExtraParameters(87,0);
        }

        // 视频无缝切换解码器
        if( TVKMediaPlayerConfig.PlayerConfig.enable_switch_decoder_seamlessly.getValue() && TextUtils.isEmpty(drmUrl))
        {
            player.setExtraParameters(84, 1);
        }
        else
        {
            player.setExtraParameters(84, 0);
        }

        //板子是否支持切换音轨
        if( TVKMediaPlayerConfig.PlayerConfig.is_support_mutli_audiotrack.getValue())
        {
            player.setExtraParameters(602,
                    TVKMediaPlayerConfig.PlayerConfig.switch_audiotrack_timeout.getValue() * 1000);
        }

        if(!TextUtils.isEmpty(drmUrl)){
            player.setDrmInfo(TVKMediaPlayerConfig.PlayerConfig.provision_url.getValue(),
                    drmUrl);
        }
        if(null != player && null != videoInfo) {
            player.setCgiVideoHW(videoInfo.getVideoHeight(), videoInfo.getVideoWidth());
        }

        // 播放过程中丢帧监测
        if (TVKMediaPlayerConfig.PlayerConfig.drop_frame_detect_enable.getValue())
        {
            player.setExtraParameters(93, 1,
                    TVKMediaPlayerConfig.PlayerConfig.drop_frame_count.getValue(), TVKMediaPlayerConfig.PlayerConfig.drop_frame_inteval.getValue());
        }


        // formatHelper is dereferenced unguarded, so it must be set before any player is created.
        Logger.i(logTag, "To create: " + formatHelper.describe( 3, playType2));

        reportCreatePlayer( playType2, 0 );
    }

    /**
     * Reports the creation result as event 101. A nonzero resultCode always records the combined
     * code "200111006", whatever value is passed. The createplayertype field is 0 for the system
     * player and 1 otherwise.
     */
    private void reportCreatePlayer( int pType, int resultCode )
    {
        ParamBuilder builder = new ParamBuilder();

        if( resultCode != 0 )
        {
            builder.put( "createplayercode",
                    String.valueOf( 200 ) + String.valueOf( 111006 ) );
        }

        dispatchEvent( 101, 0, 0, "", 
                builder.put( "createplayertype",	(pType == 1) ? 0 : 1 )
                .put( "createplayeretime", System.currentTimeMillis() )
                .put( "usesysreason",  logBuilder == null ? "" : logBuilder.toString() ).build() );

    }

    /**
     * Opens the current playUrl with a freshly built player. Live streams (play type 1) and play
     * type 8 ignore the requested position and always start from 0. A create failure surfaces as
     * TVKInternException with its own code; any other exception falls back to the proxy's detailed
     * code or 111003. In both cases the proxy session is stopped first when playId2 > 0.
     */
    private void openPlayerWithPosition( int playType, long position )
    {

        try
        {

            playerType = playType;

            mgrState = 100004;

            long seekPos = position;

            // 直播及类型8从头播放
            if(playerVideoInfo.getPlayType() == 1 ||
                    playerVideoInfo.getPlayType() == 8) {
                seekPos = 0;
            }
            isEnded = false;

            // createPlayer must run before updateRenderSurface and openPlayerByURL, because it
            // replaces the player field and applies every extra parameter that has to be in place
            // before the URL is opened.
            createPlayer( playType );

            player.updateRenderSurface(videoView);

            // Whatever seekPos was forced to above is what the player opens at; backupUrls and
            // endPosition go through untouched.
            player.openPlayerByURL(playUrl, backupUrls, seekPos, endPosition);

        }
        catch (TVKInternException e)
        {
            Logger.printException( logTag, e );
            Logger.e(logTag, "openPlayerWithPosition,open error: " + e.toString());

            if (playId2 > 0 && playManager != null)
            {
                Logger.i(logTag, "FacadeFactory.getFacade().stopPlay(mPlayID=" + playId2);
                playManager.stopPlay(playId2);
            }

            notifyError( 200 , e.getErrCode(), 0, 0, "", null );

        }
        catch (Exception e)
        {
            Logger.printException( logTag, e );
            Logger.e(logTag, "openPlayerWithPosition,open error: " + e.toString());

            // 获取详细错误码
            int dtlCode = 0, dtlModelCode = 0;
            if (playId2 > 0 && playManager != null)
            {
                int[] dtlErrorCodes = parseErrorCode(playId2, "");
                if (dtlErrorCodes != null)
                {
                    dtlCode = dtlErrorCodes[0];
                    dtlModelCode = dtlErrorCodes[1];
                }
                playManager.stopPlay(playId2);
            }
            if (dtlCode != 0)
            {
                notifyError( dtlCode, dtlModelCode, 0, 0, "", null );
            }
            else
            {
                notifyError( 200 , 111003, 0, 0, "", null );
            }

        }
    }

    /**
     * Opens a cached video through the download proxy: it builds an MP4 URL for playId2 and plays
     * it at the given position. CDN headers are cleared because the proxy serves the stream
     * locally. A missing proxy reports 111001, and an empty URL reports the proxy's detailed code
     * or 111007.
     */
    private void openLocalVideoByOnline(int playType, long position)
    {

        try
        {
            isFirstFrame = true;

            playerType = playType;

            mgrState = 100004;


            cdnHttpHeaders = null;

            createPlayer( playType );

            player.updateRenderSurface(videoView);
            if ( null == playManager )
            {
                Logger.e( logTag, "openLocalVideoByOnline, mIDownloadProxy is null " );
                notifyError( 200 , 111001, 0, 0, "", null );
            }
            else
            {
                String urlMp4, urlMp4minicap;

                urlMp4 = playManager.buildPlayURLMP4(playId2, true );

                urlMp4minicap = playManager.buildCaptureImageURLMP4(playId2, true);

                if( TextUtils.isEmpty( urlMp4 ) )
                {
                    Logger.e( logTag, "openLocalVideoByOnline, build url is null" );

                    // 获取详细错误码
                    int dtlCode = 0, dtlModelCode = 0;
                    if (playId2 > 0 && playManager != null)
                    {
                        int[] dtlErrorCodes = parseErrorCode(playId2, "");
                        if (dtlErrorCodes != null)
                        {
                            dtlCode = dtlErrorCodes[0];
                            dtlModelCode = dtlErrorCodes[1];
                        }
                        playManager.stopPlay(playId2);
                    }
                    if (dtlCode != 0)
                    {
                        notifyError( dtlCode, dtlModelCode, 0, 0, "", null );
                    }
                    else
                    {
                        notifyError( 200 , 111007, 0, 0, "", null );
                    }
                }
                else
                {
                    Logger.d( logTag,
                            "openLocalVideoByOnline, mLastUrl: " + urlMp4
                                    + "pos: " + position + ", skipend: " + endPosition);
                    playUrl = urlMp4;
                    // Capture falls back to the play URL when the proxy has no separate capture
                    // URL.
                    if( TextUtils.isEmpty(urlMp4minicap) )
                    {
                        captureUrl = playUrl;
                    }else{
                        captureUrl = urlMp4minicap;
                    }

                    isEnded = false;
                    player.openPlayerByURL(playUrl, backupUrls, position, endPosition);

                    if( null != playerListener )
                    {
                        // Info 42 is sent only after openPlayerByURL has returned without
                        // throwing.
                        playerListener.onInfo( this, 42, null );
                    }
                }
            }

        }
        catch (TVKInternException e)
        {
            Logger.printException( logTag, e );
            Logger.e( logTag, "openLocalVideoByOnline error: " + e.getErrMsg() );
            if (playId2 > 0 && playManager != null)
            {
                Logger.i( logTag, "FacadeFactory.getFacade().stopPlay(mPlayID=" + playId2);
                playManager.stopPlay(playId2);
            }

            notifyError( 200 , e.getErrCode(), 0, 0, "", null );
        }
        catch (Exception e)
        {
            Logger.printException( logTag, e );
            Logger.e( logTag, "openLocalVideoByOnline,open error: " + e.toString() );

            // 获取详细错误码
            int dtlCode = 0, dtlModelCode = 0;
            if (playId2 > 0 && playManager != null)
            {
                int[] dtlErrorCodes = parseErrorCode(playId2, "");
                if (dtlErrorCodes != null)
                {
                    dtlCode = dtlErrorCodes[0];
                    dtlModelCode = dtlErrorCodes[1];
                }
                playManager.stopPlay(playId2);
            }
            if (dtlCode != 0)
            {
                // Unlike openPlayerWithPosition, this branch sends 200 as the first argument and
                // shifts the detailed codes one position to the right.
                notifyError( 200 , dtlCode, dtlModelCode, 0, "", null );
            }
            else
            {
                notifyError( 200 , 111003, 0, 0, "", null );
            }

        }
    }

}
