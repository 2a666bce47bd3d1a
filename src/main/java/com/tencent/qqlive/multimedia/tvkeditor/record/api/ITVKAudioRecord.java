/*
 * Declares a start-stop microphone recorder that writes to a given file path and reports start,
 * completion and errors to one listener.
 */
package com.tencent.qqlive.multimedia.tvkeditor.record.api;

/** The microphone-only recorder an app creates (AudioOnlyRecorder). */
public interface ITVKAudioRecord {

    interface TVK_AudioRecordListener {
        void onMediaRecordStart();

        void onMediaRecordComplete();

        void onMediaRecordError(int model, int code);
    }

    void setAudioRecordListener(TVK_AudioRecordListener listener);

    void startRecord(String filePath);

    void stopRecord();

    void release();
}
