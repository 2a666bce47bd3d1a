package com.tencent.qqlive.multimedia.tvkplayer.report;

/** A report of the player's start-up parameters and timings. */
public interface ParamReportListener extends ReportPlugin {
}
