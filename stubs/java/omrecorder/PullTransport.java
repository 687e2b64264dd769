// Stand-in for OmRecorder's PullTransport: a thread that pulls PCM from the source into a stream.
package omrecorder;

import android.media.AudioRecord;

import java.io.IOException;
import java.io.OutputStream;

public class PullTransport {
    final PullableSource source;
    private volatile boolean mPulling;
    private Thread mThread;
    private IOException mFailure;

    PullTransport(PullableSource source) {
        this.source = source;
    }

    void start(final OutputStream out) {
        final AudioRecord record = source.open();
        final AudioRecordConfig c = source.config;
        final long bytesPerSecond = (long) c.frequency * c.channels() * c.bitsPerSample() / 8;
        mPulling = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[source.bufferSize];
                long written = 0, started = System.currentTimeMillis();
                try {
                    while (mPulling) {
                        int n = record.read(buffer, 0, buffer.length);
                        if (n > 0) {
                            out.write(buffer, 0, n);
                            written += n;
                        }
                        // Keeps to real time when the device returns data faster than it records.
                        long ahead = written * 1000 / bytesPerSecond - (System.currentTimeMillis() - started);
                        // OmRecorder's own transport writes each chunk as it is read, with no such
                        // sleep.
                        if (ahead > 0) Thread.sleep(ahead);
                    }
                } catch (IOException e) {
                    mFailure = e;
                } catch (InterruptedException ignored) {
                } finally {
                    record.stop();
                    record.release();
                }
            }
        }, "omrecorder");
        mThread.start();
    }

    void stop() throws IOException {
        mPulling = false;
        try {
            mThread.join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (mFailure != null) throw mFailure;
    }

    public static class Default extends PullTransport {
        public Default(PullableSource source) {
            super(source);
        }
    }
}
