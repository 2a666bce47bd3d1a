/*
 * Stand-in for the player core's native encoder (no library here). It follows the event protocol
 * TVKMediaEncoderAdapter reads: prepareAsync opens the output file on the engine's thread and tells
 * prepared (83) with the size (parameters 504, 505), or init failed (131); once started, each frame
 * handed in is written to the output as it comes (its bytes) and told with its encode time (84);
 * stop closes the file: what was written is the recording. Frames before start are refused (-1).
 */
package com.tencent.qqlive.multimedia.tvkeditor.mediaedit.encodernative;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class TVKEncoderNative {
    private static final int MSG_PREPARED = 83;
    private static final int MSG_ONE_FRAME_TIME = 84;
    private static final int MSG_ERR_INIT = 131;
    private static final AtomicInteger IDS = new AtomicInteger();

    private final Map<Integer, Integer> params = new ConcurrentHashMap<>();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> new Thread(r, "TVK_Encoder"));
    private ITVKEncoderNativeCallback callback;
    private String outputPath;
    private volatile OutputStream output;
    private volatile boolean started;

    public int initEncoder(ITVKEncoderNativeCallback callback) {
        this.callback = callback;
        return IDS.incrementAndGet();
    }

    public int setEncoderOutputPath(String videoOut) {
        outputPath = videoOut;
        return 0;
    }

    public int setExtraParameters(int type, int subType, long value1, long value2) {
        params.put(type, subType);
        return 0;
    }

    public int prepareAsync() {
        thread.execute(() -> {
            try {
                output = new FileOutputStream(outputPath);
            } catch (IOException e) {
                callback.onEvent(MSG_ERR_INIT, null, 0, 0);
                return;
            }
            callback.onEvent(MSG_PREPARED, null, params.getOrDefault(504, 0), params.getOrDefault(505, 0));
        });
        return 0;
    }

    /** The audio stream's id; one stream. */
    public int createAudioStreamId(boolean aacFormat) {
        return 1;
    }

    public int start() {
        started = output != null;
        return started ? 0 : -1;
    }

    public int setEncoderVideoFrame(ByteBuffer data, int position, int limit, int pixFmt, int width, int height,
                                    long pts, int rotation, int isKey, int frameDuration) {
        byte[] bytes = new byte[limit - position];
        data.duplicate().position(position).get(bytes);
        return write(bytes, bytes.length);
    }

    public int setEncoderVideoFrame(byte[] data, int pixFmt, int width, int height, long pts, int rotation,
                                    int isKey, int frameDuration) {
        return write(data, data.length);
    }

    public int setEncoderAudioFrame(byte[] data, int dataLen, long pts, int sampleRate, int sampleSize,
                                    int channelCount, int formatId, int isInterleave, long frameDuration) {
        return write(data, dataLen);
    }

    public synchronized int stop() {
        if (output == null) {
            return 0;
        }
        started = false;
        try {
            output.close();
        } catch (IOException ignored) {
        }
        output = null;
        return 0;
    }

    public void reset() {
    }

    public int release() {
        stop();
        thread.shutdown();
        return 0;
    }

    private synchronized int write(byte[] data, int length) {
        if (!started) {
            return -1;
        }
        long begin = System.nanoTime();
        try {
            output.write(data, 0, length);
        } catch (IOException e) {
            return -1;
        }
        callback.onEvent(MSG_ONE_FRAME_TIME, null, (System.nanoTime() - begin) / 1000000, 0);
        return 0;
    }
}
