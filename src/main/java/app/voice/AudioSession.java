package app.voice;

// One recording session: its recorder, a capture buffer for the samples and the text so far.
public final class AudioSession {
    public final String sessionId;
    public final AudioRecorder recorder;
    public final Object guard;
    public volatile boolean finished;
    public int sampleCount;
    public float[] samples;
    public String transcript;

    // 30 s of samples at 16 kHz.
    public static final int CAPTURE_SAMPLES = 30 * 16000;

    public AudioSession(String sessionId, AudioRecorder recorder) {
        this.sessionId = sessionId;
        this.recorder = recorder;
        this.guard = new Object();
        // 30 × 16000 = 480000 floats, about 1.9 MB, are allocated up front for every session.
        this.samples = new float[CAPTURE_SAMPLES];
        this.transcript = "";
    }
}
