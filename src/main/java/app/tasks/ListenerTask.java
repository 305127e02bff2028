package app.tasks;

import androidx.media3.exoplayer.audio.AudioSink;

/** Tells the audio sink's listener that an AudioTrack was released. kind is the lambda's R8 index. */
public final class ListenerTask implements Runnable {
    public final AudioSink.Listener listener;
    public final AudioSink.AudioTrackConfig config;
    public final int kind;

    public ListenerTask(AudioSink.Listener listener, AudioSink.AudioTrackConfig config, int kind) {
        this.listener = listener;
        this.config = config;
        this.kind = kind;
    }

    @Override
    public void run() {
        listener.onAudioTrackReleased(config);
    }
}
