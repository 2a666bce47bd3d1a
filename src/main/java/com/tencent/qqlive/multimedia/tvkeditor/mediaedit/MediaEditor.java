/*
 * Declares a media editor that opens a source video with an output path and fit type, is started
 * and stopped, and accepts frames through writeFrame. It also reports transcoding progress as a
 * percent and takes integer-keyed extra parameters in short and long forms. EditorListener
 * receives separate YUV planes, arrays of multi-track frame parameters, and generic events.
 */
package com.tencent.qqlive.multimedia.tvkeditor.mediaedit;

import com.tencent.qqlive.multimedia.tvkplayer.player.self.playernative.TVKVideoFrameParams;

public interface MediaEditor {
    int updateDataProperty(String url);

    void start();

    int getTranscodePercent();

    int writeFrame(byte[] data, int offset, int length, int cmd, long time,
            int width, int height, int srcType);

    void setExtraParameters(int key, int value, long param1, long param2);

    void setExtraParameters(int key, int value);

    void open(int fitType, String videoPath, String outputPath);

    void stop();

    interface EditorListener {
        /**
         * The three planes arrive as separate arrays, with per-plane widths given by srcYWidth and
         * srcUVWidth.
         */
        void onVideoFrameOut_YUV(
                final byte[]    srcY,
                final byte[]    srcUOrV,
                final byte[]    srcVOrUV,
                int             srcWidth,
                int             srcHeight,
                int             srcYWidth,
                int             srcUVWidth,
                int             srcFormat,
                long            srcPts,
                int             direction);

        void onVideoData_multitrack(
                final TVKVideoFrameParams[]  pVideoParamList,
                long            time,
                int             videoNum);

        void onEvent(final int event, final int arg1, final int arg2, final Object obj);
    }
}
