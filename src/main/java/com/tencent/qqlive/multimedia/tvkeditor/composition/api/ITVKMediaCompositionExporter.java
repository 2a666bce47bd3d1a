/*
 * Declares the export controls of a composition: start it with or without user info, cancel,
 * release, set extra config and poll progress.
 */
package com.tencent.qqlive.multimedia.tvkeditor.composition.api;

import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;

/** Exports a composition to a file. */
public interface ITVKMediaCompositionExporter {

    void startExport();

    void startExport(TVKUserInfo userInfo);

    void cancelExport();

    void releaseExport();

    /** 0 to 100. */
    int getExportProgress();

    void addExtraConfig(String key, String value);
}
