package com.tencent.qqlive.multimedia.tvkplayer.player;

import android.graphics.Bitmap;

import com.tencent.qqlive.multimedia.tvkmonet.process.MonetProcess;

import java.util.Map;

/**
 * One player the managers play through: the system player (Android's MediaPlayer) or the engine
 * player. Events go back through IPlayerBaseCallBack.onEvent; positions and durations are in ms.
 */
public interface ITVKPlayerBase {

    /** The player's states, in the order they are compared by ordinal. */
    enum PlayerState {
        /**
         * Ordinal comparisons rely on this order. A state inserted in the middle shifts every
         * later ordinal and changes those comparisons.
         */
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STARTED_SEEKING, PAUSED_SEEKING, STOPPING, STOPPED
    }

    /** The raw output a player can hand out beside its display. */
    enum PLAYER_AVFRAME_TYPE {
        PLAYER_AVFRAME_OUTPUT_FORMAT_NONE, PLAYER_AVFRAME_OUTPUT_FORMAT_V_RGB565, PLAYER_AVFRAME_OUTPUT_FORMAT_V_YUV,
        PLAYER_AVFRAME_OUTPUT_FORMAT_A_PCM
    }

    /** Player events: what is the event or error code, the rest its values. */
    interface IPlayerBaseCallBack {
        /**
         * The meanings of arg1, arg2 and extra depend on what.
         */
        void onEvent(int what, int arg1, int arg2, Object extra);
    }

    /** Decoded frames and PCM, when asked for with setVideoFrameOutput / setAudioPcmOutput. */
    interface IAVFrameOutCallBack {
        void onVideoOutput(byte[] data, int width, int height, int format, long pts);

        void onVideoYuvOutput(byte[] yData, byte[] uData, byte[] vData, int width, int height, int format, long pts);

        void onAudioOutput(byte[] data, int channels, int sampleRate, long pts);
    }

    /** Reads encrypted (offline) files for the player: open, read, close by path. */
    interface IIOReaderCallBack {
        long openFile(String path);

        long readFile(String path, byte[] buffer, int bufferLen, long offset);

        long closeFile(String path);
    }

    /** The manager's name for the file reader. */
    interface EncryptFileCallBack extends IIOReaderCallBack {
    }

    /** The result of captureImageInTime. */
    interface IVideoCaptureCallBack {
        void onCaptureSucceed(int id, long positionMs, int width, int height, Bitmap bitmap, long costMs);

        void onCaptureFailed(int id, int errCode);
    }

    /** The manager's name for the capture result. */
    interface CaptureCallBack extends IVideoCaptureCallBack {
    }

    /**
     * Same as the five-argument overload without the trailing flag.
     */
    void openPlayerByURL(String url, String[] backupUrls, long startPositionMs, long endPositionMs);

    void openPlayerByURL(String url, String[] backupUrls, long startPositionMs, long endPositionMs, boolean flag);

    void updateRenderSurface(RenderSurface view);

    void start();

    void pause();

    void stop();

    void stopAsync();

    /**
     * An int position caps seeks at Integer.MAX_VALUE ms, about 596 hours, although positions are
     * read back as long.
     */
    void seekTo(int positionMs, int mode);

    void seekToNextClip();

    void switchDefForURL(String url, String[] backupUrls);

    void switchAudioTrackForURL(String audioTrack, String audioUrl);

    void setNextDataSource(String url);

    int updateDataProperty(String property);

    long getDurationMs();

    /**
     * Positions are in ms, as everywhere in this interface.
     */
    long getCurrentPositionMs();

    int getVideoWidth();

    int getVideoHeight();

    int getVideoRotation();

    boolean isPlaying();

    boolean isPausing();

    int getPlayerDescriptionId();

    int getBufferPercent();

    long getPlayerBufferLenMs();

    long getPlayerBufferedDataSize();

    int getPlayerBufferingPayload();

    int getPlayingSliceNO();

    int getLastErrNO();

    long getOpenFileTimeMs();

    String getStreamDumpInfo();

    String getHlsTagInfo(String tag);

    void setPlayerCallBack(IPlayerBaseCallBack callBack);

    void setAVFrameOutCallBack(IAVFrameOutCallBack callBack);

    void setIOReaderCallBack(IIOReaderCallBack callBack);

    void setVideoCaptureCallBack(IVideoCaptureCallBack callBack);

    void setVideoFrameOutput(PLAYER_AVFRAME_TYPE type);

    void setAudioPcmOutput(PLAYER_AVFRAME_TYPE type);

    void forcedToSoftwareDecoder();

    void forcedToHardareDecoder();

    void setMonetProcess(MonetProcess process);

    void setExtraParameters(int key, int value);

    void setExtraParameters(int key, int value, long param1, long param2);

    void setExtraParameters(int key, String param1, String param2, String param3, String param4);

    void setConfigMap(String key, String value);

    void setHttpHeader(Map<String, String> headers);

    void setDrmInfo(String provisionUrl, String licenseUrl);

    void setHeadPhonePlug(int type, boolean plugged);

    boolean setOutputMute(boolean mute);

    boolean isOutputMute();

    void setAudioGainRatio(float ratio);

    int setPlaySpeedRatio(float ratio);

    void setLoopback(boolean loop, long startPositionMs, long endPositionMs);

    void setSeekToStartTimeAndLoopBack(boolean loop, long startPositionMs, long endPositionMs);

    void setStartAndEndPosition(long startPositionMs, long endPositionMs);

    /**
     * The duration the video-info service gave, in ms, beside the one the player measures.
     */
    void setCgiDurationMs(long durationMs);

    void setCgiVideoHW(int width, int height);

    /** Captures the frame at the current position of url; the id comes back in the callback. */
    int captureImageInTime(String url, int format, int width, int height, int option, int extraOption, long timeMs);
}
