package app.timeline;

import java.util.ArrayList;

/** The export's picture track: its TimelineClips in order, which overlays map their time through. */
public final class AssetLoader {
    public final ArrayList clips;

    public AssetLoader(ArrayList clips) {
        this.clips = clips;
    }
}
