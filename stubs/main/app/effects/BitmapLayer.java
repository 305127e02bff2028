package app.effects;

import android.graphics.Bitmap;

/**
 * Stand-in for media3-effect's BitmapOverlay (not served): an overlay that gives, for each
 * presentation time, the bitmap to draw and how to place it.
 */
public abstract class BitmapLayer {
    public abstract Bitmap frameAt(long timeUs);

    public abstract LayerSettings transformAt(long timeUs);
}
