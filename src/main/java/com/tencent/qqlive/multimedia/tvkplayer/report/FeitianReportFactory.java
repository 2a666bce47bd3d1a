/*
 * Builds parameter report listeners by command name, matched case-insensitively. "feitian_report"
 * gets a new TVKReportMgr that is initialized before it is returned. "private_report" gets a
 * PlayerParamReportMgr, but only while the private-data-report config flag is on. Every other case
 * yields null, as do both other factory hooks.
 */
package com.tencent.qqlive.multimedia.tvkplayer.report;

import android.content.Context;

import com.tencent.qqlive.multimedia.tvkcommon.config.TVKMediaPlayerConfig;

public class FeitianReportFactory extends ReportFactory {

    @Override
    public BasicReport createBasicReport(Context context, String cmd) {
        return null;
    }

    @Override
    public QualityReportBase createQualityReport(Context context, String cmd) {
        return null;
    }

    /**
     * 实现ParamReportListener的类
     *
     * @param context
     * @param cmd
     * @return 新的实例
     */
    @Override
    public ParamReportListener createParamReport(Context context, String cmd) {
        // Stays null when no branch matches, which includes "private_report" with the config flag
        // off.
        ParamReportListener reportListener = null;

        if (cmd.equalsIgnoreCase("feitian_report")) {
            reportListener = new TVKReportMgr(context);
            ((TVKReportMgr)reportListener).init();
        }else if (cmd.equalsIgnoreCase("private_report")
                && TVKMediaPlayerConfig.PlayerConfig.is_private_data_report.getValue() == true) {
            reportListener = new PlayerParamReportMgr(context);
        }

        return reportListener;
    }

}
