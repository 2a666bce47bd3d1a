package com.tencent.qqlive.multimedia.tvkeditor.record.audio.params;

/** How AudioCapture opens the microphone (AudioRecord's source, rate, channel mask and format). */
public class AudioParams {
    /**
     * An AudioRecord source, such as MediaRecorder.AudioSource.MIC.
     */
    public int source;
    public int sampleRate;
    public int channelConfig;
    public int extra;
    /**
     * An AudioFormat encoding, such as ENCODING_PCM_16BIT.
     */
    public int audioFormat;
    /** Bytes taken by each read. */
    public int readSize;
}
