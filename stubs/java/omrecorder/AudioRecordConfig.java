// Stand-in for OmRecorder's AudioRecordConfig: the AudioRecord source, encoding, channel mask and sample rate.
package omrecorder;

import android.media.AudioFormat;

public class AudioRecordConfig {
    final int source;
    final int format;
    final int channel;
    final int frequency;

    AudioRecordConfig(int source, int format, int channel, int frequency) {
        this.source = source;
        this.format = format;
        this.channel = channel;
        this.frequency = frequency;
    }

    int channels() {
        return channel == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
    }

    int bitsPerSample() {
        return format == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
    }

    public static class Default extends AudioRecordConfig {
        public Default(int source, int format, int channel, int frequency) {
            super(source, format, channel, frequency);
        }
    }
}
