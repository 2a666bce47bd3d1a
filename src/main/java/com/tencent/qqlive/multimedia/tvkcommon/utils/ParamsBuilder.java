package com.tencent.qqlive.multimedia.tvkcommon.utils;

import java.util.Map;
import java.util.Properties;

/**
 * Collects the fields of a report or of a player event. Values keep their type; a null key or
 * value is left out. The result is one live Properties: it is the event map the plugins read and
 * the field set BossReporter sends, so build() hands it out typed as the caller takes it.
 */
public class ParamsBuilder {
    private final Properties params = new Properties();

    public ParamsBuilder put(String key, Object value) {
        if (key != null && value != null) {
            // Properties is a Hashtable, which throws on a null key or value, so skipping them
            // keeps put from failing.
            params.put(key, value);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Map<?, ?>> T build() {
        // The same live Properties is always returned, never a copy. A caller that types T as a
        // Map kind Properties is not gets a ClassCastException at its own assignment.
        return (T) params;
    }

    public <T extends Map<?, ?>> T buildParams() {
        return build();
    }

    public <T extends Map<?, ?>> T getParams() {
        return build();
    }

    public <T extends Map<?, ?>> T getMap() {
        return build();
    }

    public Properties toProperties() {
        return build();
    }

    @Override
    public String toString() {
        return params.toString();
    }

    public <T extends Map<?, ?>> T buildMap() {
        return build();
    }

    public <T extends Map<?, ?>> T toMap() {
        return build();
    }
}
