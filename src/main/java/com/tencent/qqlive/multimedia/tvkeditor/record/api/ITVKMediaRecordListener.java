package com.tencent.qqlive.multimedia.tvkeditor.record.api;

/** What the recorder tells the app, from its record thread. */
public interface ITVKMediaRecordListener {

    /**
     * All of these calls come on the record thread, so UI work has to be posted to the main
     * thread.
     */
    void onCameraStarted();

    void onAudioRecordStarted();

    void onMediaRecordStart();

    /** The recorded length in ms. */
    void onMediaRecordProcess(long ms);

    void onMediaRecordComplete();

    /** 0: the camera preview is set up. */
    void onMediaRecordInfo(int what);

    /** model is one of the MEDIA_RECORD_MODEL_* codes, code the error within it. */
    void onMediaRecordError(int model, int code);
}
