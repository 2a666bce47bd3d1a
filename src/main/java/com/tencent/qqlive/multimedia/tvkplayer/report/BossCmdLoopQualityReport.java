/*
 * Reports loop-playback quality under the report name "boss_cmd_loop_quality". onReport first
 * stores the video id carried by event 202 and then passes the event to QualityReportBase.
 * fillCommonParams adds that stored id, with a constant report_type of 0, to the common
 * parameters.
 */
package com.tencent.qqlive.multimedia.tvkplayer.report;

import android.content.Context;

import com.tencent.qqlive.multimedia.tvkcommon.utils.Logger;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParamsBuilder;
import com.tencent.qqlive.multimedia.tvkcommon.utils.ParseUtils;

import java.util.Map;

/**
 * 循环播放上报
 */

final public class BossCmdLoopQualityReport extends QualityReportBase {
    private static final String TAG = "TVKBossCmdLoopReport[TVKBossCmdLoopReport.java]";

    /**
     * 播放信息
     */
    private static class VidInfo {
        /**
         * Stays null until an event 202 supplies a vid.
         */
        private String vid;

    }

    private VidInfo vidInfo = new VidInfo();

    public BossCmdLoopQualityReport(Context context) {
        super(context, "boss_cmd_loop_quality");
    }

    @Override
    protected synchronized void fillCommonParams(ParamsBuilder params) {
        super.fillCommonParams(params);

        // 上报类型始终传0
        params.put("report_type", 0);


        params.put("vid", vidInfo.vid);

    }

    @Override
    public synchronized void onReport(int eventType, int player_id, int play_error_type, String description, Object param) {
        try {
            // 保存Info
            switch (eventType) {
                case 202:
                    // The current vid is the fallback, so a 202 map without "vid" keeps the
                    // earlier value. A param that is not a Map throws ClassCastException, which
                    // the catch logs, and super.onReport is then skipped for that event.
                    vidInfo.vid = ParseUtils.optValue((Map<String, Object>) param,
                            "vid",
                            vidInfo.vid);
                    break;
                default:
                    break;
            }

            super.onReport(eventType, player_id, play_error_type, description, param);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void release() {
    }
}
