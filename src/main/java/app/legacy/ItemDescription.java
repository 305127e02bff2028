package app.legacy;

import android.graphics.Bitmap;

/** The compat MediaDescription of a queue item: the item and its artwork. */
public final class ItemDescription {
    public final Object item;
    public final Bitmap bitmap;

    public ItemDescription(Object item, Bitmap bitmap) {
        this.item = item;
        this.bitmap = bitmap;
    }
}
