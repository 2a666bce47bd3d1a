package com.tencent.qqlive.multimedia.tvkplayer.player;

import android.view.Surface;

import java.util.Map;

/**
 * The second generation of the player contract: the system player (SystemMediaPlayer2) or the
 * engine player (player.self.SelfPlayerAdapter), on a Surface. Events go to the PlayerEventListener
 * as ITVKPlayerBase's do; positions and durations are in ms. Members only one of the two players
 * has do nothing (or answer 0, "") on the other.
 */
public interface ITVKPlayerBaseNew {

    /** The system player's states, in the order they are compared by ordinal. */
    enum PlayerState {
        /**
         * This enum has no STOPPING, unlike ITVKPlayerBase.PlayerState. STOPPED is ordinal 8 here
         * and 9 there, so states must not be mapped between the two by ordinal.
         */
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STARTED_SEEKING, PAUSED_SEEKING, STOPPED
    }

    /** Player events: what is the event or error code, the rest its values. */
    interface PlayerEventListener extends ITVKPlayerBase.IPlayerBaseCallBack {
    }

    /** Decoded frames and PCM, when asked for. */
    interface PlayerDataListener extends ITVKPlayerBase.IAVFrameOutCallBack {
    }

    /** Reads encrypted (offline) files for the player. */
    interface PlayerRequestListener extends ITVKPlayerBase.IIOReaderCallBack {
    }

    /** The result of captureImageInTime. */
    interface PlayerCaptureListener extends ITVKPlayerBase.IVideoCaptureCallBack {
    }

    /** The decoder's output format after a MediaCodec format change (event 16's extra). */
    class RenderParams {
        public int value1;
        public int value2;
        public int value3;
        public int value4;
        public int value5;
        public int value6;
    }

    /**
     * The fourth argument is skipEndMs here, where ITVKPlayerBase's overload takes endPositionMs.
     */
    void openPlayerByURL(String url, String[] backupUrls, long startPositionMs, long skipEndMs);

    void setSurface(Surface surface);

    void start();

    void pause();

    void stop();

    /**
     * positionMs is an int, so seeks stop at about 596 hours, as in ITVKPlayerBase.
     */
    void seekTo(int positionMs, int mode);

    void switchDefForURL(String url, String[] backupUrls);

    void switchAudioTrackForURL(String audioTrack, String audioUrl);

    long getDurationMs();

    long getCurrentPositionMs();

    int getVideoWidth();

    int getVideoHeight();

    int getVideoRotation();

    boolean isPlaying();

    boolean isPaused();

    int getBufferPercent();

    long getPlayerBufferLenMs();

    long getLongParameter(int id);

    String getStreamDumpInfo();

    void setEventListener(PlayerEventListener listener);

    void setDataListener(PlayerDataListener listener);

    void setRequestListener(PlayerRequestListener listener);

    void setCaptureListener(PlayerCaptureListener listener);

    void setVideoFrameOutput(ITVKPlayerBase.PLAYER_AVFRAME_TYPE type);

    void setExtraParameters(int key, int value);

    void setExtraParameters(int key, int value, long param1, long param2);

    void setHeaders(Map<String, String> headers);

    boolean setOutputMute(boolean mute);

    boolean isOutputMute();

    void setAudioGainRatio(float ratio);

    int setPlaySpeedRatio(float ratio);

    void setLoopback(boolean loop, long startPositionMs, long endPositionMs);

    void setStartAndEndPosition(long startPositionMs, long endPositionMs);

    /** Captures the frame at the current position of url; the id comes back to the capture listener. */
    int captureImageInTime(String url, int format, int width, int height, int option, int extraOption, long timeMs);

    // The system player's members.

    default int getPlayerType() {
        // Every default below answers 0 or "" (never null) or does nothing, so a player that lacks
        // a member gives no sign of it.
        return 0;
    }

    default int getDownloadSpeed() {
        return 0;
    }

    default long getPlayedDurationMs() {
        return 0;
    }

    default void refreshPlayer() {
    }

    default String getProperty(String key) {
        return "";
    }

    default void setSubtitlePath(String path) {
    }

    default void addSubtitleSource(String url, String name) {
    }

    default void switchSubtitle(String url, String name) {
    }

    default void setTrackEnabled(int index, boolean enabled) {
    }

    default void setCgiDuration(long durationMs) {
    }

    // The engine player's members.

    default String getHlsTagInfo(String tag) {
        // "" rather than null from a player that does not override this, unlike the null that
        // TVKMediaPlayerMgrBase returns for the same query.
        return "";
    }

    default int getPlayingSliceNo() {
        return 0;
    }

    default long getOpenFileTimeMs() {
        return 0;
    }

    default int getDecodeType() {
        return 0;
    }

    /**
     * A no-op on a player that does not override it, so hardware decoding may stay on.
     */
    default void disableMediaCodec() {
    }

    default void setDrmInfo(String provisionUrl, String licenseUrl) {
    }

    default void setHeadphonePlug(int type, boolean plugged) {
    }

    default void setNextDataSource(String url) {
    }

    default void setOfflineType(String storageType, String videoType) {
    }

    default void setPreloadSize(long size) {
    }
}
