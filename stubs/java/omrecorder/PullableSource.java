// Stand-in for OmRecorder's PullableSource: opens an AudioRecord from the config.
package omrecorder;

import android.media.AudioRecord;

public class PullableSource {
    final AudioRecordConfig config;
    int bufferSize;

    PullableSource(AudioRecordConfig config) {
        this.config = config;
    }

    AudioRecord open() {
        // The 4096-byte floor belongs to this stub; OmRecorder uses getMinBufferSize as returned.
        bufferSize = Math.max(AudioRecord.getMinBufferSize(config.frequency, config.channel, config.format), 4096);
        AudioRecord record = new AudioRecord(config.source, config.frequency, config.channel, config.format, bufferSize);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IllegalStateException("AudioRecord could not be initialised");
        }
        record.startRecording();
        return record;
    }

    public static class Default extends PullableSource {
        public Default(AudioRecordConfig config) {
            super(config);
        }
    }
}
