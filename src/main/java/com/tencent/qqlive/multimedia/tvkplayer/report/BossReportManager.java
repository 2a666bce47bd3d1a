package com.tencent.qqlive.multimedia.tvkplayer.report;

import android.content.Context;

import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;

/**
 * Hands the player the report plugins of one family: the boss quality reports ("boss_cmd_vod",
 * "boss_cmd_live", "boss_cmd_loop", "boss_cmd_vv") from BossReportFactory, the custom parameter
 * reports ("feitian_report", "private_report") from FeitianReportFactory. The quality manager's
 * buffering reports are the basic reports, which neither factory builds, so it gives null.
 */
public class BossReportManager {
    /**
     * Both managers are built when the class loads, and each keeps its factory for its whole life.
     */
    private static final BossReportManager BOSS = new BossReportManager(new BossReportFactory());
    private static final BossReportManager CUSTOM = new BossReportManager(new FeitianReportFactory());

    private final ReportFactory factory;

    private BossReportManager(ReportFactory factory) {
        this.factory = factory;
    }

    /**
     * getInstance, getBossReportManager and getQualityReportManager all return the same boss
     * manager.
     */
    public static BossReportManager getInstance() {
        return BOSS;
    }

    public static BossReportManager getBossReportManager() {
        return BOSS;
    }

    public static BossReportManager getCustomReportManager() {
        return CUSTOM;
    }

    public static BossReportManager getQualityReportManager() {
        return BOSS;
    }

    /** The quality report of the command, null for another command. */
    public PlayerPlugin createBossReport(Context context, String cmd) {
        return factory.createQualityReport(context, cmd);
    }

    /**
     * The same as createBossReport.
     */
    public PlayerPlugin createReporter(Context context, String cmd) {
        return createBossReport(context, cmd);
    }

    /** The parameter report of the command, null when it is not made. */
    public ReportPlugin createReport(Context context, String cmd) {
        return factory.createParamReport(context, cmd);
    }

    /** The buffering (basic) report of the command. */
    public PlayerPlugin createQualityReport(Context context, String cmd) {
        // The names cross here: this method calls the factory's createBasicReport, while
        // createBossReport calls the factory's createQualityReport.
        return factory.createBasicReport(context, cmd);
    }
}
