package app.dispatch;

import android.graphics.Bitmap;

import androidx.media3.common.MediaItem;

import app.legacy.ItemDescription;

/** media3's LegacyConversions as TaskRunnable kind 3 uses it. */
public final class Conversions {
    public static ItemDescription toDescription(MediaItem item, Bitmap bitmap) {
        return new ItemDescription(item, bitmap);
    }
}
