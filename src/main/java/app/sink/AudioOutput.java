package app.sink;

import java.util.concurrent.ExecutorService;

/** DefaultAudioSink's statics for releasing AudioTracks in the background. */
public final class AudioOutput {
    public static final Object releaseLock = new Object();
    public static int pendingReleaseCount;
    public static ExecutorService releaseExecutor;
}
