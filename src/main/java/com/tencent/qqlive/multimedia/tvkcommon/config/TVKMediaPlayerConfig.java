package com.tencent.qqlive.multimedia.tvkcommon.config;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.Iterator;

/**
 * The SDK's tunable settings. Each item holds the default the code implies until the host's
 * config (TVKSDKMgr.initSdkConfig) names it.
 */
public class TVKMediaPlayerConfig {

    /** One setting; its default fixes the type a config value is read as. */
    public static class ConfigItem<T> {
        /**
         * Volatile, so a value set by load or setValue on one thread is seen by players on another
         * without locking, and each read gets one whole value.
         */
        private volatile T value;

        /**
         * parse reads config values as the type of the default, so the default must not be null;
         * with a null default, every config value would be stored as its text.
         */
        public ConfigItem(T defaultValue) {
            value = defaultValue;
        }

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
        }

        /** Parses the config value as the type of the current one; a bad value keeps the old. */
        @SuppressWarnings("unchecked")
        void parse(Object raw) {
            // The JSON value is read through its text: 30 and "30" give the same Integer, while
            // 30.5 or "30s" throws and leaves the old value.
            String text = String.valueOf(raw);
            // The type comes from the value held, since T is erased at run time and cannot be
            // checked.
            Object old = value;
            if (old instanceof Boolean) {
                // Booleans take true or false in any case, or 1 and 0. Other text such as "yes" is
                // ignored without an error, unlike a bad number below.
                if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
                    value = (T) Boolean.TRUE;
                } else if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
                    value = (T) Boolean.FALSE;
                }
            } else if (old instanceof Integer) {
                // The value is assigned only after valueOf succeeds, so a NumberFormatException
                // (e.g. 3000000000 for an Integer) leaves the old value and goes to the caller.
                value = (T) Integer.valueOf(text.trim());
            } else if (old instanceof Long) {
                value = (T) Long.valueOf(text.trim());
            } else if (old instanceof Float) {
                // Float.valueOf also takes "1e2" as 100 and "NaN"; no range is checked.
                value = (T) Float.valueOf(text.trim());
            } else if (old instanceof Double) {
                value = (T) Double.valueOf(text.trim());
            } else {
                // Strings take the text untrimmed, so a JSON number 720 becomes "720".
                value = (T) text;
            }
        }
    }

    /**
     * load finds each setting by its JSON key through reflection, so a field's name is its config
     * key. A renamed field silently stops reading the old key, and every setting must stay public
     * static.
     */
    public static class PlayerConfig {
        /** Fit the video to the display ratio the stream gives instead of its frame size. */
        public static final ConfigItem<Boolean> use_ratio = new ConfigItem<>(true);
        public static final ConfigItem<Boolean> enable_dolby_preview = new ConfigItem<>(true);

        // Player core: buffering, retries and timeouts. Times the code multiplies by 1000 are
        // seconds; the others are milliseconds.
        /** Seconds; the player's open timeout (key 45). */
        public static final ConfigItem<Integer> max_play_timeout = new ConfigItem<>(30);
        /**
         * The *_dati items are separate settings with the same defaults; a config that names only
         * the plain key leaves them unchanged.
         */
        public static final ConfigItem<Integer> max_play_timeout_dati = new ConfigItem<>(30);
        public static final ConfigItem<Integer> max_retry_times = new ConfigItem<>(3);
        public static final ConfigItem<Integer> max_retry_times_dati = new ConfigItem<>(3);
        public static final ConfigItem<Integer> max_retry_times_once = new ConfigItem<>(2);
        public static final ConfigItem<Integer> max_retry_times_once_dati = new ConfigItem<>(2);
        public static final ConfigItem<Integer> primary_url_retry_times = new ConfigItem<>(2);
        public static final ConfigItem<Integer> primary_url_retry_times_dati = new ConfigItem<>(2);
        public static final ConfigItem<Integer> bak_url_retry_times = new ConfigItem<>(2);
        public static final ConfigItem<Integer> bak_url_retry_times_dati = new ConfigItem<>(2);
        /** Seconds of data the player buffers before and at most while playing. */
        public static final ConfigItem<Integer> min_buffering_time = new ConfigItem<>(2);
        /**
         * At most 30 s, so the default buffering range is 2 to 30 s.
         */
        public static final ConfigItem<Integer> max_buffering_time = new ConfigItem<>(30);
        /** Buffer pool sizes (MB) handed to the player as key 14, by kind of stream. */
        public static final ConfigItem<Integer> buffer_pool_avgSize = new ConfigItem<>(20);
        /**
         * MB like buffer_pool_avgSize; live streams get the smaller 10 MB and 5 MB pools.
         */
        public static final ConfigItem<Integer> buffer_pool_higSize = new ConfigItem<>(30);
        public static final ConfigItem<Integer> buffer_pool_drm = new ConfigItem<>(20);
        public static final ConfigItem<Integer> buffer_pool_liveStreaming = new ConfigItem<>(10);
        public static final ConfigItem<Integer> buffer_pool_livestreaming_dati = new ConfigItem<>(5);
        public static final ConfigItem<Integer> player_buffer_min_size = new ConfigItem<>(5);
        /** Preload buffer sizes (MB, key 13). */
        public static final ConfigItem<Integer> preload_buffer_size_vod = new ConfigItem<>(10);
        /**
         * MB, like preload_buffer_size_vod.
         */
        public static final ConfigItem<Integer> preload_buffer_size_livestreaming = new ConfigItem<>(5);
        /** Buffered size needed before a seek plays on; 0 leaves the player's own. */
        public static final ConfigItem<Integer> least_buffer_size_for_seeking = new ConfigItem<>(0);
        /** Seconds: buffering and prepare timeouts, above "shd" (1080) and at or below it. */
        public static final ConfigItem<Integer> buffer_timeout_1080 = new ConfigItem<>(30);
        public static final ConfigItem<Integer> buffer_timeout_1080_below = new ConfigItem<>(20);
        /**
         * Seconds, split at the same 1080 line as the buffer timeouts: 30 s above it, 20 s at or
         * below.
         */
        public static final ConfigItem<Integer> selfplayer_onprepared_timeout_1080p = new ConfigItem<>(30);
        public static final ConfigItem<Integer> selfplayer_onprepared_timeout_1080p_below = new ConfigItem<>(20);
        public static final ConfigItem<Boolean> selfplayer_prepared_timeout_enable = new ConfigItem<>(true);
        /** Milliseconds the system player may stay preparing. */
        public static final ConfigItem<Integer> time_interval_checkpreparing = new ConfigItem<>(30000);
        /** Milliseconds: a completion this close to the start or the end counts as the end. */
        public static final ConfigItem<Integer> on_completion_threshold = new ConfigItem<>(3000);
        /** Milliseconds before the system player seeks to the start position. */
        public static final ConfigItem<Integer> start_auto_seek_delay_time = new ConfigItem<>(500);
        /** Milliseconds between two buffering checks; each tick adds this to the play time. */
        public static final ConfigItem<Integer> check_buffing_time = new ConfigItem<>(1000);
        /** Milliseconds of second buffering before the network is checked (doubled for fhd/uhd). */
        public static final ConfigItem<Integer> secondbuffer_time_duration = new ConfigItem<>(5000);
        /** Percent of the check time after which the network check runs. */
        public static final ConfigItem<Integer> secondbuffer_time_percent = new ConfigItem<>(80);
        /**
         * With the defaults, the network check comes after 80% of 5000 = 4000 ms of second
         * buffering, or 80% of 10000 = 8000 ms for fhd/uhd.
         */
        public static final ConfigItem<Boolean> secondbuffer_check_network_enable = new ConfigItem<>(false);
        /** Seconds the player may take to switch the audio track. */
        public static final ConfigItem<Integer> switch_audiotrack_timeout = new ConfigItem<>(10);
        /** Milliseconds before the next loop item's video info is fetched. */
        public static final ConfigItem<Integer> fetch_loop_vinfo_delay_time = new ConfigItem<>(1000);
        /** A retry start this many times closer to the preview end than its length completes. */
        public static final ConfigItem<Integer> duration_error_ignore_ratio = new ConfigItem<>(50);
        public static final ConfigItem<Boolean> enable_accurate_startpos = new ConfigItem<>(false);
        /** Media shorter than this starts at the exact position; 0 never. */
        public static final ConfigItem<Integer> duration_of_accurate_startpos = new ConfigItem<>(0);
        /**
         * These flags default to false, so what they name stays off until a config sets true or 1.
         */
        public static final ConfigItem<Boolean> hls_keep_alive = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> is_calculate_sample_diff = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> stop_timeout_enable = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> sys_player_asyn_stop = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> seek_complete_pause = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> check_buffer_by_position = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> vinfo_duration_enable = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> live_complete = new ConfigItem<>(false);

        // Player choice and decoding.
        /** "system" keeps preloading off the self-developed player. */
        public static final ConfigItem<String> vod_player = new ConfigItem<>("self");
        /**
         * Switching between the system and self players is allowed in both directions by default.
         */
        public static final ConfigItem<Boolean> is_allow_system_2_self = new ConfigItem<>(true);
        public static final ConfigItem<Boolean> is_allow_self_2_system = new ConfigItem<>(true);
        public static final ConfigItem<Boolean> is_allow_switch_2_soft_in_ffmpeg = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> is_use_mediacodec = new ConfigItem<>(true);
        public static final ConfigItem<Boolean> mediacodec_set_input_buffer_size = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> is19_480p_below_force_soft = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> enable_multi_decode_thread = new ConfigItem<>(true);
        /** "mediacodec" decodes audio with MediaCodec. */
        public static final ConfigItem<String> player_audio_decode_mode = new ConfigItem<>("ffmpeg");
        public static final ConfigItem<Boolean> audio_processing_enable_neon = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> enable_audio_resample_use_neon = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> enable_avsync_latency_compensation = new ConfigItem<>(false);
        /** Comma-separated device models whose audio latency is not compensated. */
        public static final ConfigItem<String> latency_compensation_blacklist = new ConfigItem<>("");
        public static final ConfigItem<Boolean> enable_switch_decoder_seamlessly = new ConfigItem<>(false);
        /** Frame skipping: both positive turn it on; the interval is in seconds. */
        public static final ConfigItem<Integer> skip_max_frame = new ConfigItem<>(0);
        /**
         * Off by default. Both must be positive: 5 and 2 turn skipping on with a 2 s interval, and
         * either one at 0 keeps it off.
         */
        public static final ConfigItem<Integer> skip_internal_time = new ConfigItem<>(0);
        public static final ConfigItem<Boolean> drop_frame_detect_enable = new ConfigItem<>(false);
        public static final ConfigItem<Integer> drop_frame_count = new ConfigItem<>(10);
        public static final ConfigItem<Integer> drop_frame_inteval = new ConfigItem<>(5000);
        public static final ConfigItem<Boolean> set_surface_before_prepare = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> system_player_set_surface_on_open = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> set_display_mul_times_surfaceCreate = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> set_display_mul_times_surfacechange = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> mediaplayer_setdisplay = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> mediaplayer_hook = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> use_cgi_video_wh = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> enable_capture_use_libyuv = new ConfigItem<>(false);
        /** Image capture in a stream: search range (ms), HLS seek inter (1 on) and its limit (ms). */
        public static final ConfigItem<Integer> post_seek_search_range = new ConfigItem<>(3000);
        /**
         * An Integer, not a Boolean: only a number parses, so a config "true" throws and leaves 0
         * (off). Give 1 to turn it on.
         */
        public static final ConfigItem<Integer> enable_hls_cap_seek_inter = new ConfigItem<>(0);
        /**
         * Milliseconds, like post_seek_search_range, so 10000 is 10 s.
         */
        public static final ConfigItem<Integer> hls_cap_seek_max_time = new ConfigItem<>(10000);

        // Definitions, switching and audio tracks.
        /** Definitions above this one are dropped from the list; "" keeps them all. */
        public static final ConfigItem<String> force_definition = new ConfigItem<>("");
        /** The highest definition the self player's soft HEVC switches seamlessly. */
        public static final ConfigItem<String> self_soft_hevc_definition = new ConfigItem<>("fhd");
        public static final ConfigItem<Boolean> is_use_new_def_switch = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> reset_decoder_on_def_switch = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> switch_def_strategy_optimize = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> hevc_to_h264_to_sd = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> is_support_mutli_audiotrack = new ConfigItem<>(true);
        public static final ConfigItem<Boolean> live_dolbyaudio_enable = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> live_dolbyvision_enable = new ConfigItem<>(false);

        // Video info, download proxy and DRM.
        public static final ConfigItem<Boolean> use_proxy = new ConfigItem<>(true);
        /** Parse the video info in the download proxy instead of the SDK's own parser. */
        public static final ConfigItem<Boolean> is_use_p2p_parse_xml = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> cgi_in_uithread = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> early_push_enable = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> is_allow_preload_video = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> is_allow_proxy_check_exception = new ConfigItem<>(false);
        public static final ConfigItem<Integer> proxy_check_exception_player_retry_times = new ConfigItem<>(3);
        /**
         * Both kinds of DRM are on by default.
         */
        public static final ConfigItem<Boolean> widevine_drm_enable = new ConfigItem<>(true);
        public static final ConfigItem<Boolean> china_drm_enable = new ConfigItem<>(true);
        /** Widevine provisioning URL handed to the player; "" leaves the player's own. */
        public static final ConfigItem<String> provision_url = new ConfigItem<>("");

        // Plugins: logo, subtitle, ads, effects.
        public static final ConfigItem<Boolean> is_use_logo = new ConfigItem<>(true);
        /**
         * These logo variants are off by default; of the logo settings, only is_use_logo starts
         * on.
         */
        public static final ConfigItem<Boolean> enable_new_logo_mgr = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> enable_dynamiclogo_mgr_v3 = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> enable_logo_draw_hardware = new ConfigItem<>(false);
        /** Keep the logo views across a definition switch instead of removing them. */
        public static final ConfigItem<Boolean> reset_del_view = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> is_use_subtitle = new ConfigItem<>(true);
        public static final ConfigItem<Boolean> is_subtitle_use_p2p = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> is_ad_on = new ConfigItem<>(true);
        public static final ConfigItem<Boolean> enable_monet_process = new ConfigItem<>(true);
        /** HDR10 tone-map enhancement parameters. */
        public static final ConfigItem<Float> hdr_enhance_video_parmas_gamma = new ConfigItem<>(1.0f);
        /**
         * Float items take JSON integers and decimals alike, so 1 and 1.2 both parse; all four
         * default to 1.0.
         */
        public static final ConfigItem<Float> hdr_enhance_video_parmas_curve = new ConfigItem<>(1.0f);
        public static final ConfigItem<Float> hdr_enhance_video_parmas_brightness = new ConfigItem<>(1.0f);
        public static final ConfigItem<Float> hdr_enhance_video_parmas_detail = new ConfigItem<>(1.0f);

        // Reports, the editor and the module updater.
        /** The private start-up parameter report (PlayerParamReportMgr) beside the feitian one. */
        public static final ConfigItem<Boolean> is_private_data_report = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> report_log_enable = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> report_log = new ConfigItem<>(false);
        /** Percent of record errors that are reported. */
        public static final ConfigItem<Integer> report_log_sample = new ConfigItem<>(100);
        /** Comma-separated "what.extra" codes; upload_log_in_sets says whether they are in or out. */
        public static final ConfigItem<String> upload_log_errcode = new ConfigItem<>("");
        /**
         * With upload_log_errcode "1.2,3.4", true uploads only those two codes and false uploads
         * every code but them; the empty default lists none.
         */
        public static final ConfigItem<Boolean> upload_log_in_sets = new ConfigItem<>(true);
        /** "base_audio" or "base_video": which track's length cuts the others in a composition. */
        public static final ConfigItem<String> composition_duration_strategy = new ConfigItem<>("base_video");
        public static final ConfigItem<Boolean> is_use_neonso_for_arch64 = new ConfigItem<>(false);
        public static final ConfigItem<Boolean> is_enable_upload_api_21 = new ConfigItem<>(false);

        /** Sets each item the JSON names; unknown names and bad values are logged and skipped. */
        public static void load(JSONObject config) {
            // Applies the keys one at a time, in the order JSONObject yields them, so a failure
            // midway leaves the earlier keys applied.
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // getField sees only public fields, so an unknown or private key throws
                    // NoSuchFieldException. field.get(null) reads the static item.
                    Field field = PlayerConfig.class.getField(key);
                    ((ConfigItem<?>) field.get(null)).parse(config.get(key));
                } catch (Exception e) {
                    // The catch is per key, so one bad name or value is skipped and the remaining
                    // keys still load.
                    Logger.warn("MediaPlayerMgr[TVKMediaPlayerConfig.java]", "player_config, skip " + key + ": " + e);
                }
            }
        }

        // The recorder (TVKMediaRecordStrategy).
        /** Comma-separated device models whose back camera preview is turned the other way. */
        public static final ConfigItem<String> record_back_reverse_models = new ConfigItem<>("");
        /**
         * The same comma-separated model list, for the front camera.
         */
        public static final ConfigItem<String> record_front_reverse_models = new ConfigItem<>("");
        public static final ConfigItem<Boolean> record_face_detect_enable = new ConfigItem<>(true);
    }

    /** The ad settings the player manager reads; one set, whatever the video's cid. */
    public static class AdConfig {
        /**
         * One instance serves every cid, so a change to a field applies to every video. With the
         * defaults, on a 600 s video the post-roll ad is asked for at 585 s (15000 ms before the
         * end), and the next video's ad is preloaded from 570 s.
         */
        public static final AdConfig instance = new AdConfig();
        /** The mid-roll ad's player, as the ad answer names it: "system" or "soft_self". */
        public String mid_ad_player = "system";
        /** Seconds the pre-roll ad answer is waited for before the video plays without it. */
        public int get_ad_timeout = 5;
        /** The same for an offline (downloaded) video. */
        public int offline_get_ad_timeout = 3;
        /** Seconds around a mid-roll break's time in which the break is taken. */
        public int get_mid_ad_active_time = 2;
        /** Milliseconds before the end at which the post-roll ad is asked for. */
        public int get_postroll_ad_time = 15000;
        /** Seconds before the end at which the next video's ad is preloaded. */
        public int preload_nextad_beforetimes = 30;
        /** A skip while the ad shows its skip warner goes to the warner instead of ending the ad. */
        public boolean isSpecielDealForSkipWarner = false;
    }
}
