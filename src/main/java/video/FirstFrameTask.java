package video;

import android.view.Surface;

import events.VideoEvents;

/** Tells the video listener that the first frame was rendered to the surface. */
public final class FirstFrameTask implements Runnable {
    public final VideoEvents events;
    public final Surface surface;
    public final long renderTimeMs;

    public FirstFrameTask(VideoEvents events, Surface surface, long renderTimeMs) {
        this.events = events;
        this.surface = surface;
        this.renderTimeMs = renderTimeMs;
    }

    @Override
    public void run() {
        events.listener.onRenderedFirstFrame(surface, renderTimeMs);
    }
}
