package com.tencent.qqlive.multimedia.tvkplayer.logic;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;

import java.util.Arrays;

/**
 * The audio formats the output (an HDMI sink, else the device) takes as they are, and how many
 * channels: read from the sticky HDMI audio plug broadcast. Without a sink it is 2-channel PCM.
 */
public class AudioCapabilities {
    private final int[] encodings;
    private final int maxChannelCount;

    AudioCapabilities(int[] encodings, int maxChannelCount) {
        // Cloned and sorted, so isFormatSupported can binary-search and equals ignores the order
        // the broadcast used.
        this.encodings = encodings.clone();
        Arrays.sort(this.encodings);
        this.maxChannelCount = maxChannelCount;
    }

    static AudioCapabilities fromPlugIntent(Intent intent) {
        // With no sticky intent, or the plug state 0, the output is taken as stereo 16-bit PCM.
        if (intent == null || intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 0) {
            return new AudioCapabilities(new int[]{AudioFormat.ENCODING_PCM_16BIT}, 2);
        }
        int[] encodings = intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS);
        // A plugged sink that sends no encodings is treated as PCM only; the channel count
        // defaults to 2.
        return new AudioCapabilities(encodings == null ? new int[]{AudioFormat.ENCODING_PCM_16BIT} : encodings,
                intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 2));
    }

    /** The encoding (AudioFormat.ENCODING_*) passes through to the output. */
    public boolean isFormatSupported(int encoding) {
        return Arrays.binarySearch(encodings, encoding) >= 0;
    }

    public int getMaxChannelCount() {
        return maxChannelCount;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AudioCapabilities && Arrays.equals(encodings, ((AudioCapabilities) other).encodings)
                && maxChannelCount == ((AudioCapabilities) other).maxChannelCount;
    }

    @Override
    public int hashCode() {
        // Built from the same sorted encodings and channel count that equals compares, so the two
        // agree.
        return 31 * Arrays.hashCode(encodings) + maxChannelCount;
    }

    @Override
    public String toString() {
        return "AudioCapabilities[maxChannelCount=" + maxChannelCount + ", supportedEncodings=" + Arrays.toString(encodings) + "]";
    }
}
