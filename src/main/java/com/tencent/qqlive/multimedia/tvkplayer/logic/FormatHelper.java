package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.util.SparseArray;

/**
 * Names the managers' numbers for their log lines: kind 1 a player event, 2 a stream format, 3 a
 * player type, 4 a download type, 5 an error code. A number without a name reads as the number.
 */
public class FormatHelper {
    /** The instanceBy of a mid-roll ad the player asks for at its position (0: pushed by the ad service). */
    public static int defaultMidAdType = 1;

    /**
     * Only kinds 1 to 5 take a prefix from this table. Kind 0, negative kinds and kinds above 5
     * read as "kind" followed by the number.
     */
    private static final String[] KINDS = {"", "msg", "format", "player", "dltype", "error"};
    private static final SparseArray<String> EVENTS = new SparseArray<>();
    private static final SparseArray<String> PLAYERS = new SparseArray<>();

    static {
        EVENTS.put(0, "PLAYER_COMPLETE");
        EVENTS.put(1, "PLAYER_SEEK_COMPLETE");
        EVENTS.put(2, "PLAYER_PREPARED");
        EVENTS.put(3, "PLAYER_VIDEO_SIZE_CHANGED");
        EVENTS.put(21, "PLAYER_START_BUFFERING");
        EVENTS.put(22, "PLAYER_END_OF_BUFFERING");
        EVENTS.put(23, "PLAYER_FIRST_FRAME");
        PLAYERS.put(1, "SYSTEM_PLAYER");
        PLAYERS.put(2, "SELF_PLAYER");
    }

    /**
     * Only kinds 1 and 3 have names. For example, (1, 21) gives "PLAYER_START_BUFFERING(21)", (1,
     * 99) gives "msg(99)", (4, 2) gives "dltype(2)" and (9, 4) gives "kind9(4)".
     */
    public String describe(int kind, int value) {
        String name = kind == 1 ? EVENTS.get(value) : kind == 3 ? PLAYERS.get(value) : null;
        String prefix = kind > 0 && kind < KINDS.length ? KINDS[kind] : "kind" + kind;
        return name != null ? name + "(" + value + ")" : prefix + "(" + value + ")";
    }

    /**
     * This and every method below return exactly what describe returns for the same arguments.
     */
    public String format(int kind, int value) {
        return describe(kind, value);
    }

    public String getFormat(int kind, int value) {
        return describe(kind, value);
    }

    public String getFormatName(int kind, int value) {
        return describe(kind, value);
    }

    public String getFormatString(int kind, int value) {
        return describe(kind, value);
    }

    public String getMessageName(int kind, int value) {
        return describe(kind, value);
    }

    public String toLogString(int kind, int value) {
        return describe(kind, value);
    }
}
