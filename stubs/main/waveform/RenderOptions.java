package waveform;

import java.util.List;

/** The effects applied to an edited item, as media3's Effects: its audio processors and video effects, in order. */
public final class RenderOptions {
    public final List audioProcessors;
    public final List videoEffects;

    public RenderOptions(List audioProcessors, List videoEffects) {
        this.audioProcessors = audioProcessors;
        this.videoEffects = videoEffects;
    }
}
