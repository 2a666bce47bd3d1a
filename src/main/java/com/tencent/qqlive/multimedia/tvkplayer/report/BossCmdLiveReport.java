/*
 * Reports live-playback quality under the report name "boss_cmd_live". It adds a constant
 * report_type of 0 to the common parameters and hands every event unchanged to QualityReportBase.
 */
package com.tencent.qqlive.multimedia.tvkplayer.report;

import android.content.Context;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamsBuilder;

/**
 * live cmd
 */
final public class BossCmdLiveReport extends QualityReportBase {
    private static final String TAG = "TVKBossCmdLiveReport[TVKBossCmdLiveReport.java]";

    public BossCmdLiveReport(Context context) {
        super(context, "boss_cmd_live");
    }

    @Override
    protected synchronized void fillCommonParams(ParamsBuilder params) {
        super.fillCommonParams(params);
        // 上报类型始终传0
        params.put("report_type", 0);
    }

    @Override
    public synchronized void onReport(int eventType, int player_id, int play_error_type, String description, Object param) {
        // Any exception from the base handling is logged here, so it does not reach whoever
        // reported the event.
        try {
            super.onReport(eventType, player_id, play_error_type, description, param);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void release() {
    }

}
