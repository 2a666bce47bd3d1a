package com.tencent.qqlive.multimedia.tvkcommon.utils;

import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.BaseInfo;
import com.tencent.qqlive.multimedia.tvkcommon.baseinfo.TVKCommParams;

/**
 * The stats of one playback (the video info's test bucket, the codec kind, the player kind, the
 * last error and definition), sent as a "boss_cmd_play_stats" report.
 */
public class PlayStatsReporter {
    private static final String TAG = "MediaPlayerMgr[PlayStatsReporter.java]";

    private int testId;
    private int playType;
    private int playerType;
    /**
     * ParamsBuilder leaves out nulls, so a null passed to reportError drops that field from the
     * report.
     */
    private String errorCode = "";
    private String definition = "";

    public void setTestId(int testId) {
        this.testId = testId;
    }

    /** 1 H264, 2 HEVC. */
    public void setPlayType(int playType) {
        this.playType = playType;
    }

    public void setPlayerType(int playerType) {
        this.playerType = playerType;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = String.valueOf(errorCode);
    }

    /** Records the error and the definition it happened in, then reports. */
    public void reportError(String errorCode, String definition) {
        // The values stay set after reporting, so a later report() sends them again.
        this.errorCode = errorCode;
        this.definition = definition;
        report();
    }

    /** Sends the stats on the background pool; a failure is only logged. */
    public void report() {
        // The fields are read now, on the caller's thread, so setters called after this do not
        // change the report that is sent.
        final ParamsBuilder params = new ParamsBuilder()
                .put("test_id", testId)
                .put("play_type", playType)
                .put("player_type", playerType)
                .put("err_code", errorCode)
                .put("defn", definition)
                .put("guid", TVKCommParams.getStaGuid())
                .put("player_ver", BaseInfo.getPlayerVersion());
        MessageUtils.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BossReporter.report(TVKCommParams.getApplicationContext(), "boss_cmd_play_stats", params.toProperties());
                } catch (Exception e) {
                    Logger.error(TAG, "report, " + e);
                }
            }
        });
    }
}
