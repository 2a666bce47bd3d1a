package com.tencent.qqlive.multimedia.tvkplayer.player;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Writes each RGB frame and PCM block a player hands out as a line, for the tests to wait for. */
class FrameRecorder implements ITVKPlayerBaseNew.PlayerDataListener {
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    @Override
    public void onVideoOutput(byte[] data, int width, int height, int format, long pts) {
        // data.length is the byte count: 64x36 in RGB565, at 2 bytes a pixel, gives 4608.
        lines.add("rgb " + width + "x" + height + " format " + format + " " + data.length);
    }

    @Override
    public void onVideoYuvOutput(byte[] y, byte[] u, byte[] v, int width, int height, int format, long pts) {
    }

    @Override
    public void onAudioOutput(byte[] data, int channels, int sampleRate, long pts) {
        lines.add("pcm " + channels + " " + sampleRate);
    }

    /** Whether the line comes within 5 s of the one before it; the lines before it are dropped. */
    boolean waitFor(String line) throws InterruptedException {
        String next;
        // The 5 s applies to each line. Only a match or a 5 s gap ends the loop, and every line
        // read here is used up.
        while ((next = lines.poll(5, TimeUnit.SECONDS)) != null) {
            if (next.equals(line)) {
                return true;
            }
        }
        return false;
    }
}
