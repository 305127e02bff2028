package app.timeline;

import java.util.ArrayList;

/** The export's picture track: its TimelineClips in order, which overlays map their time through. */
public final class PictureTrack {
    public final ArrayList clips;

    public PictureTrack(ArrayList clips) {
        this.clips = clips;
    }
}
