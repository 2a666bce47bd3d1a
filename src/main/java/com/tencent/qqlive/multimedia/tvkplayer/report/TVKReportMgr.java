package com.tencent.qqlive.multimedia.tvkplayer.report;

import android.content.Context;

/**
 * The feitian report: the start-up parameter report (PlayerParamReportMgr, whose command is
 * "boss_cmd_player_quality_feitian_player") that every player carries. "private_report" adds a
 * second one only where the config asks for it.
 */
public class TVKReportMgr extends PlayerParamReportMgr {

    /**
     * All set-up is done in the PlayerParamReportMgr constructor; init is empty.
     */
    public TVKReportMgr(Context context) {
        super(context);
    }

    /** Nothing to prepare: the report's thread starts with the first event it keeps. */
    public void init() {
    }
}
