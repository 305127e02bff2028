package app.playback;

import app.analytics.AnalyticsDispatcher;

/** media3's ExoPlayerImpl as the focus and renderer-readiness code use it. */
public abstract class PlayerInternal {
    public RendererInfo[] renderers;
    public AnalyticsDispatcher analytics;

    public abstract void updatePlayWhenReady(int playerCommand, int reason, boolean playWhenReady);

    public abstract boolean getPlayWhenReady();

    /** A renderer's track type. */
    public static final class RendererInfo {
        public int trackType;
    }
}
