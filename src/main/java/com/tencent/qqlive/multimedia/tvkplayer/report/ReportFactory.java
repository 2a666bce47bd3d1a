package com.tencent.qqlive.multimedia.tvkplayer.report;

import android.content.Context;

/**
 * Builds the report plugins of one family by command name; a command the family does not report
 * gives null.
 */
public abstract class ReportFactory {

    public abstract BasicReport createBasicReport(Context context, String cmd);

    /**
     * BossReportManager.createBossReport hands this result out as a PlayerPlugin.
     */
    public abstract QualityReportBase createQualityReport(Context context, String cmd);

    public abstract ParamReportListener createParamReport(Context context, String cmd);
}
