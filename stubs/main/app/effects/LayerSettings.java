package app.effects;

import android.util.Pair;

/**
 * Stand-in for media3-effect's StaticOverlaySettings (not served): opacity, anchors in -1..1
 * (x, y), scale (x, y) and rotation in degrees of one overlay frame.
 */
public final class LayerSettings {
    public final float alphaScale;
    public final Pair<Float, Float> backgroundFrameAnchor;
    public final Pair<Float, Float> overlayFrameAnchor;
    public final Pair<Float, Float> scale;
    public final float rotationDegrees;

    public LayerSettings(float alphaScale, Pair<Float, Float> backgroundFrameAnchor, Pair<Float, Float> overlayFrameAnchor,
            Pair<Float, Float> scale, float rotationDegrees) {
        this.alphaScale = alphaScale;
        this.backgroundFrameAnchor = backgroundFrameAnchor;
        this.overlayFrameAnchor = overlayFrameAnchor;
        this.scale = scale;
        this.rotationDegrees = rotationDegrees;
    }
}
