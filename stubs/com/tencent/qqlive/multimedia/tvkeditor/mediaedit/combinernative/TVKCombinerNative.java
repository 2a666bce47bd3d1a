/*
 * Stand-in for the player core's native combiner (no library here): it joins an MP4 and video
 * files into one output on the engine's own thread (NativeMediaJob) over the inputs' summed
 * durations, telling the percent (90) as it goes and completed (10002) once the output is written
 * (the MP4's bytes, then each video's). Cancel stops it and leaves no output.
 */
package com.tencent.qqlive.multimedia.tvkeditor.mediaedit.combinernative;

import com.tencent.qqlive.multimedia.tvkeditor.mediaedit.NativeMediaJob;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TVKCombinerNative {
    private static final int MSG_ERR = 150;
    private static final AtomicInteger IDS = new AtomicInteger();

    private final NativeMediaJob job = new NativeMediaJob("TVK_Combiner", MSG_ERR);
    private final List<String> inputs = new ArrayList<>();
    private ITVKCombinerNativeCallback callback;
    private long durationMs;
    private String outputPath;

    public int initCombiner(ITVKCombinerNativeCallback callback) {
        this.callback = callback;
        return IDS.incrementAndGet();
    }

    public int setCombineInputFile(String mp4In, String[] videoIn, int[] durationIn, int count) {
        inputs.clear();
        inputs.add(mp4In);
        durationMs = 0;
        for (int i = 0; i < count; i++) {
            inputs.add(videoIn[i]);
            durationMs += durationIn[i];
        }
        return 0;
    }

    public int setCombineOutputFile(String videoOut) {
        outputPath = videoOut;
        return 0;
    }

    public int startCombine() {
        if (outputPath == null || inputs.isEmpty()) {
            return -1;
        }
        job.start(durationMs, inputs, outputPath, (event, param1) -> callback.onEvent(event, null, param1, 0));
        return 0;
    }

    public int cancelCombine() {
        job.cancel();
        new File(outputPath).delete();
        return 0;
    }

    public int release() {
        job.release();
        return 0;
    }

    /** How far the combine has got, in ms. */
    public long getCurrentTime() {
        return job.getPosition();
    }
}
