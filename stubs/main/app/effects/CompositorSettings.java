package app.effects;

/**
 * Stand-in for media3's VideoCompositorSettings (not served here): how several sequences are
 * composited. DEFAULT draws them over one another in order.
 */
public final class CompositorSettings {
    public static final CompositorSettings DEFAULT = new CompositorSettings();

    private CompositorSettings() {
    }
}
