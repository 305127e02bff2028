package app.voice;

import app.tasks.TaskDispatcher;
import app.session.Sink;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

// Records 16 kHz mono float audio from the microphone on its own thread.
public final class AudioRecorder {
    private static final int SAMPLE_RATE = 16000;

    public volatile boolean recording;
    public volatile String lastError;
    public Thread recordingThread;

    // Throws IllegalStateException when the microphone cannot be opened.
    public final void startRecording(Sink sink) {
        // getMinBufferSize returns a negative error code on unsupported settings. The max below
        // still yields 25600 in that case.
        int minBuffer = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_FLOAT);
        // At least 25600 bytes of capture buffer.
        int bufferBytes = Math.max(minBuffer, 25600);

        // 25600 bytes of 4-byte floats is 6400 samples, or 0.4 s at 16 kHz.
        AudioRecord audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_FLOAT,
                bufferBytes);
        // A recorder that failed to initialise is released before throwing, so it does not keep
        // its native resources.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            throw new IllegalStateException("the microphone could not be opened");
        }

        audioRecord.startRecording();
        // The flag is set before the thread starts; stopRecording clears it.
        this.recording = true;
        Thread recordingThread = new Thread(
                new TaskDispatcher(this, audioRecord, sink, 18),
                "tff-mic");
        recordingThread.start();
        this.recordingThread = recordingThread;
    }

    // Tells the recording thread to stop and waits up to one second for it to finish.
    public final void stopRecording() throws InterruptedException {
        this.recording = false;
        Thread thread = this.recordingThread;
        if (thread != null) {
            // The join may time out, in which case the thread can still be running after this
            // returns.
            thread.join(1000);
        }
    }
}
