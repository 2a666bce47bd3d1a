package com.tencent.odk.player.client.repository.vo;

/**
 * How the server config filters one event: by a sampling percent, or by the flags its value
 * starts and ends with. The server names them by number ("m").
 */
public enum EventHandleType {
    PERCENT(1),
    ENDSWITH(2);

    private final int value;

    /**
     * These numbers are what the server sends, so changing one stops that type from being matched.
     */
    EventHandleType(int value) {
        this.value = value;
    }

    /** null for a number no type has. */
    public static EventHandleType fromValue(int value) {
        // Any number no type has, 0 included, gives null, so callers must check the result.
        for (EventHandleType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
