package app.effects;

import java.util.List;

/** Stand-in for media3-effect's OverlayEffect (not served): the BitmapLayers drawn over the picture, in order. */
public final class LayerEffect {
    public final List<BitmapLayer> layers;

    public LayerEffect(List<BitmapLayer> layers) {
        this.layers = layers;
    }
}
