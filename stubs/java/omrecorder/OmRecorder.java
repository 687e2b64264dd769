// Stand-in for OmRecorder's entry point: records PCM from a transport into a WAV file.
package omrecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class OmRecorder {
    private static final int HEADER_SIZE = 44;

    private OmRecorder() {
    }

    public static Recorder wav(final PullTransport transport, final File file) {
        return new Recorder() {
            private OutputStream mOut;

            @Override
            public void startRecording() {
                // The source is opened and the pulling thread started on the caller's thread, so
                // an AudioRecord failure throws from here, while OmRecorder submits this work to
                // an executor.
                try {
                    mOut = new FileOutputStream(file);
                    mOut.write(new byte[HEADER_SIZE]);
                    transport.start(mOut);
                } catch (IOException | RuntimeException e) {
                    try {
                        if (mOut != null) mOut.close();
                    } catch (IOException ignored) {
                    }
                    mOut = null;
                    throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
                }
            }

            /** Does nothing when the take never started. */
            @Override
            public void stopRecording() throws IOException {
                if (mOut == null) return;
                try {
                    transport.stop();
                } finally {
                    mOut.close();
                    mOut = null;
                }
                writeHeader(file, transport.source.config);
            }
        };
    }

    private static void writeHeader(File file, AudioRecordConfig c) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            int dataSize = (int) (raf.length() - HEADER_SIZE);
            int blockAlign = c.channels() * c.bitsPerSample() / 8;
            ByteBuffer h = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            h.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
            h.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) c.channels());
            h.putInt(c.frequency).putInt(c.frequency * blockAlign).putShort((short) blockAlign).putShort((short) c.bitsPerSample());
            h.put("data".getBytes()).putInt(dataSize);
            raf.seek(0);
            raf.write(h.array());
        }
    }
}
