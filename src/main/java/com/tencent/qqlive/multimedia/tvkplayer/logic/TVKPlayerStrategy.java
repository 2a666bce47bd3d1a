package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig.PlayerConfig;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.TVKVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.cgilogic.live.TVKLiveVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.capability.CodecCapability;
import com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative.TVKPlayerNativeWrapper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Which format, definition and player the player tries. Formats are delivery types (dltype): 1
 * MP4, 3 and 8 HLS, 4 MP4 in clips. Players: 1 the system player, 2 the engine player.
 */
public class TVKPlayerStrategy {

    /**
     * The delivery format (dltype) the first video-info request of a video asks for: 0, none, so
     * the video-info service answers with the format it prefers.
     */
    public static int getFirstTryFormatForVOD(Context context, TVKPlayerVideoInfo videoInfo, String definition) {
        return 0;
    }

    /** The format a live stream is asked for: HLS, which both players play. */
    public static int getLiveStreamingFormat(Context context, TVKPlayerVideoInfo videoInfo) {
        return 3;
    }

    /** The format the video-info service chose for the video. */
    public static int getServerPreferredFormat(TVKVideoInfo videoInfo) {
        return videoInfo.getDownloadType();
    }

    /** The format of a live stream's play URL: HLS for a playlist, else MP4. */
    public static int getServerLiveFormat(TVKLiveVideoInfo liveInfo) {
        // A null play URL gives 1. ".m3u8" anywhere in the URL, query included, makes it 3.
        return liveInfo.getPlayUrl() != null && liveInfo.getPlayUrl().contains(".m3u8") ? 3 : 1;
    }

    /** The asked definition, capped at the config's force_definition. */
    public static String getPlayerDef(Context context, TVKPlayerVideoInfo videoInfo, String definition) {
        String cap = PlayerConfig.force_definition.getValue();
        // Both values must be non-empty. An empty or missing definition comes back unchanged, as
        // does any that compareDefinition does not rank above the cap.
        if (!TextUtils.isEmpty(cap) && !TextUtils.isEmpty(definition) && ParseUtils.compareDefinition(definition, cap) > 0) {
            return cap;
        }
        return definition;
    }

    /**
     * The players to try in turn: only the one the config map forces ("player_forcetype"),
     * otherwise the configured vod_player first, then the other where it can play the format (the
     * system player plays no MP4 clips, and HEVC only with a hardware decoder).
     */
    public static ArrayList<Integer> getPlayerTryList(Context context, TVKPlayerVideoInfo videoInfo, String definition,
                                                      int format, boolean isHevc, int hevcLevel, StringBuilder log,
                                                      boolean isHevcLevel, boolean isHevcAudio, String audioTrack,
                                                      TVKNetVideoInfo netVideoInfo) {
        ArrayList<Integer> players = new ArrayList<>();
        // The forced value is used as given, with no check that the player exists or plays the
        // format.
        int forced = ParseUtils.parseInt(videoInfo.getConfigMapValue("player_forcetype", "0"), 0);
        if (forced > 0) {
            players.add(forced);
        } else {
            boolean systemFirst = "system".equalsIgnoreCase(PlayerConfig.vod_player.getValue());
            // HEVC needs a hardware decoder for the system player, whatever the software decoders
            // can do.
            boolean systemPlays = isFormatSupported(1, format)
                    && (!isHevc || CodecCapability.isDecoderSupported("video/hevc", true, 0, 0));
            // Only the order changes with vod_player; both players are still tried.
            for (int player : systemFirst ? Arrays.asList(1, 2) : Arrays.asList(2, 1)) {
                // The engine player is added whenever its library is loaded, whatever the format.
                // The list is empty when neither player qualifies.
                if (player == 1 ? systemPlays : isSelfPlayerAvailable(context)) {
                    players.add(player);
                }
            }
        }
        // Appends to the caller's builder without clearing it, so repeated calls accumulate.
        log.append("definition=").append(definition).append(", format=").append(format).append(", hevc=")
                .append(isHevc).append(", players=").append(players);
        return players;
    }

    /** The engine player's library is loaded. */
    public static boolean isSelfPlayerAvailable(Context context) {
        return TVKPlayerNativeWrapper.isPlayerAvailable();
    }

    /** The engine may decode with MediaCodec: API 16 and the config allows it. */
    public static boolean isMediaCodecSupported() {
        return Build.VERSION.SDK_INT >= 16 && PlayerConfig.is_use_mediacodec.getValue();
    }

    /** The player (1 system, 2 engine) plays the format. */
    public static boolean isFormatSupported(int player, int format) {
        // Format 4 (MP4 in clips) is played only by the engine player, and only once its library
        // is loaded.
        return player == 1 ? format == 1 || format == 3 || format == 8 : player == 2 && TVKPlayerNativeWrapper.isPlayerAvailable();
    }

    /** Hardware decoding is used: MediaCodec is allowed and the device has an H.264 hardware decoder. */
    public static boolean isEnabledHWDec(Context context) {
        return isMediaCodecSupported() && !CodecCapability.isDecoderDisabled(context, "video/avc");
    }

    /** Dolby audio is asked for a live stream when the config allows it, the output takes Dolby and no AAC switch waits. */
    public static boolean isNeedPlayDolbyForLive(Context context, boolean aacSwitchPending) {
        return PlayerConfig.live_dolbyaudio_enable.getValue() && !aacSwitchPending && CodecCapability.getDolbyLevel() > 0;
    }

    /** The device model is one the config lists as reporting a wrong audio latency. */
    public static boolean isBackListForLatency() {
        // Entries are matched whole and case-sensitively against Build.MODEL; spaces around commas
        // stay part of an entry.
        return Arrays.asList(PlayerConfig.latency_compensation_blacklist.getValue().split(",")).contains(Build.MODEL);
    }
}
