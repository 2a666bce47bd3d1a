/*
 * Maps a report command name, compared case-insensitively, to a new quality report bound to the
 * given context; the basic and parameter report hooks always return null, as does any command not
 * matched here.
 */
package com.tencent.qqlive.multimedia.tvkplayer.report;

import android.content.Context;

public class BossReportFactory extends ReportFactory {

    @Override
    public BasicReport createBasicReport(Context context, String cmd) {
        return null;
    }

    @Override
    public QualityReportBase createQualityReport(Context context, String cmd) {
        // cmd must be non-null, since calling equalsIgnoreCase on a null cmd throws
        // NullPointerException.
        if (cmd.equalsIgnoreCase("boss_cmd_vod")) {
            return new BossCmdVodReport(context);
        } else if (cmd.equalsIgnoreCase("boss_cmd_live")) {
            return new BossCmdLiveReport(context);
        } else if (cmd.equalsIgnoreCase("boss_cmd_loop")) {
            return new BossCmdLoopQualityReport(context);
        } else if (cmd.equalsIgnoreCase("boss_cmd_vv")) {
            return new BossCmdVvReport(context);
        }

        return null;
    }

    @Override
    public ParamReportListener createParamReport(Context context, String cmd) {
        return null;
    }

}
