/*
 * Declares a transcode session that writes to an output path at a set size and frame rate. Besides
 * opening a url, raw video and audio frames can be handed to the encoder with their size,
 * timestamp and format, and progress is read back as a percent.
 */
package com.tencent.qqlive.multimedia.tvkeditor.composition.exporter;

import android.content.Context;

import java.util.Map;

/** One transcode session: init, open, start, then stop or release. */
public interface ITVKMediaTranscoder {

    boolean initTranscoder(TVKMediaTranscoderCallback callback, String outputPath, int exportedWidth,
                           int exportedHeight, int videoFps);

    void setTranscoderMode(int mode);

    void setExtraConfigMap(Map<String, String> configMap);

    void openTranscoder(Context context, String url);

    void start();

    void stop();

    void release();

    void setEncoderVideoFrame(byte[] data, int size, int width, int height, long timestamp, int channels,
                              int stride, int format);

    void setEncoderAudioFrame(byte[] data, int size, long timestamp, int channels, int format);

    long getTranscodePercent();

    boolean setProcessHandler(long processHandler);

    int updateDataProperty(String properties);
}
