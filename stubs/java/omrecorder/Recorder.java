// Stand-in for OmRecorder's Recorder: starts and stops one take.
package omrecorder;

import java.io.IOException;

public interface Recorder {
    void startRecording();

    void stopRecording() throws IOException;
}
