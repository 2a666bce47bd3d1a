package com.tencent.qqlive.multimedia.tvkplayer.report;

import com.tencent.qqlive.multimedia.tvkplayer.plugin.PlayerPlugin;

/** A report the player carries as a plugin: it collects from the player's events and sends. */
public interface ReportPlugin extends PlayerPlugin {
}
