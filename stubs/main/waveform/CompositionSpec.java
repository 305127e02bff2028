package waveform;

import app.effects.CompositorSettings;

import java.util.List;

/**
 * Stand-in for media3-transformer's Composition (not served): the ItemSequences to export, how they
 * are composited, the effects on the whole output, and the audio/video flags.
 */
public final class CompositionSpec {
    public final List sequences;
    public final CompositorSettings compositorSettings;
    public final RenderOptions effects;
    public final boolean forceAudioTrack;
    public final boolean transmuxAudio;
    public final boolean transmuxVideo;

    public CompositionSpec(List sequences, CompositorSettings compositorSettings, RenderOptions effects, boolean forceAudioTrack,
            boolean transmuxAudio, boolean transmuxVideo) {
        this.sequences = sequences;
        this.compositorSettings = compositorSettings;
        this.effects = effects;
        this.forceAudioTrack = forceAudioTrack;
        this.transmuxAudio = transmuxAudio;
        this.transmuxVideo = transmuxVideo;
    }
}
