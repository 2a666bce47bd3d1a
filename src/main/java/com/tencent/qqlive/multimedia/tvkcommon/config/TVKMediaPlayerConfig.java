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
        private volatile T value;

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
            String text = String.valueOf(raw);
            Object old = value;
            if (old instanceof Boolean) {
                if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
                    value = (T) Boolean.TRUE;
                } else if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
                    value = (T) Boolean.FALSE;
                }
            } else if (old instanceof Integer) {
                value = (T) Integer.valueOf(text.trim());
            } else if (old instanceof Long) {
                value = (T) Long.valueOf(text.trim());
            } else if (old instanceof Float) {
                value = (T) Float.valueOf(text.trim());
            } else if (old instanceof Double) {
                value = (T) Double.valueOf(text.trim());
            } else {
                value = (T) text;
            }
        }
    }

    public static class PlayerConfig {
        /** Fit the video to the display ratio the stream gives instead of its frame size. */
        public static final ConfigItem<Boolean> use_ratio = new ConfigItem<>(true);
        public static final ConfigItem<Boolean> enable_dolby_preview = new ConfigItem<>(true);

        /** Sets each item the JSON names; unknown names and bad values are logged and skipped. */
        public static void load(JSONObject config) {
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    Field field = PlayerConfig.class.getField(key);
                    ((ConfigItem<?>) field.get(null)).parse(config.get(key));
                } catch (Exception e) {
                    Logger.warn("MediaPlayerMgr[TVKMediaPlayerConfig.java]", "player_config, skip " + key + ": " + e);
                }
            }
        }
    }
}
