package com.tencent.qqlive.multimedia.tvkeditor.composition.api;

/** What an export tells its app. */
public interface ITVKExporterListener {

    void onExportStart();

    void onExportCompleted();

    void onExportCanceled();

    /** model is 50000 plus the module code (203: export); what is the error code. */
    void onExportFailed(int model, int what);
}
