package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.os.Message;

import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo.DefnInfo;

import java.util.ArrayList;

/** What a play that failed tries next: another player, or a lower definition. */
public class DefinitionSelector {

    /** The highest definition of the list below the current one; null when there is none. */
    public static String selectDefinition(DefnInfo current, ArrayList<DefnInfo> definitions, int playType) {
        return selectDefinitionBySpeed(0, current, definitions, playType, 0);
    }

    /**
     * The same, among the lower definitions whose file, spread over the play time (seconds), the
     * download speed (KB/s) keeps up with; with no speed or time known, any lower one.
     */
    public static String selectDefinitionBySpeed(int speed, DefnInfo current, ArrayList<DefnInfo> definitions,
                                                 int playType, int playTime) {
        if (current == null || definitions == null) {
            return null;
        }
        String chosen = null;
        for (DefnInfo item : definitions) {
            String defn = item.getDefn();
            // Bytes / 1024 / seconds gives KB/s, in integer steps: 614400000 bytes over 600 s is
            // 1000 KB/s, which fits a speed of 1000.
            boolean fits = speed <= 0 || playTime <= 0 || item.getFileSize() / 1024 / playTime <= speed;
            // Names out of the definition rank (the audio-only "audio") are no video to step down to.
            boolean video = ParseUtils.compareDefinition(defn, "msd") >= 0;
            // Keeps the highest definition that qualifies, so the order of the list does not
            // matter.
            if (video && ParseUtils.compareDefinition(defn, current.getDefn()) < 0 && fits
                    && (chosen == null || ParseUtils.compareDefinition(defn, chosen) > 0)) {
                chosen = defn;
            }
        }
        return chosen;
    }

    /** The next player of the try list, taken off it; -1 when none is left. */
    public static int selectRetryPlayer(ArrayList<Integer> players) {
        if (players == null || players.isEmpty()) {
            return -1;
        }
        // This removes the player from the caller's own list, so each player is tried at most
        // once.
        return players.remove(0);
    }

    public static int selectRetryPlayerByMessage(ArrayList<Integer> players, Message message) {
        return selectRetryPlayer(players);
    }
}
