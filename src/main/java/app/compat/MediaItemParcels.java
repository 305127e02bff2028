package app.compat;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaBrowserCompat$MediaItem;
import android.support.v4.media.MediaDescriptionCompat;

public abstract class MediaItemParcels {
    /**
     * Copies by a write and read round trip through a pooled Parcel; null in gives null out.
     */
    public static Parcelable copyParcelable(Parcelable in, Parcelable.Creator<?> creator) {
        if (in == null) {
            return null;
        }
        // fixForLegacyApi always returns a Parcelable, so both casts hold.
        Parcelable inParcelable = (Parcelable) fixForLegacyApi(in);
        Parcel parcel = Parcel.obtain();
        try {
            inParcelable.writeToParcel(parcel, 0);
            // Rewind before reading; otherwise createFromParcel would start at the end of the
            // written data.
            parcel.setDataPosition(0);
            return (Parcelable) fixForLegacyApi((Parcelable) creator.createFromParcel(parcel));
        } finally {
            // Returned to the pool even when writing or reading throws.
            parcel.recycle();
        }
    }

    // On API 21 and 22, media items and descriptions are rebuilt from their fields.
    public static Object fixForLegacyApi(Parcelable parcelable) {
        if (androidx.media3.common.util.Util.SDK_INT >= 21 && androidx.media3.common.util.Util.SDK_INT < 23) {
            if (parcelable instanceof MediaBrowserCompat$MediaItem) {
                MediaBrowserCompat$MediaItem item = (MediaBrowserCompat$MediaItem) parcelable;
                MediaDescriptionCompat d = item.h;
                String id = d.g;
                Bundle extras = d.m;
                Uri mediaUri = d.n;
                CharSequence title = d.h;
                CharSequence subtitle = d.i;
                CharSequence description = d.j;
                Bitmap iconBitmap = d.k;
                Uri iconUri = d.l;
                // Constructor order differs from the reading order: title, subtitle, description,
                // icon bitmap, icon uri, then extras and media uri.
                MediaDescriptionCompat newDescription = new MediaDescriptionCompat(id, title, subtitle, description, iconBitmap, iconUri, extras, mediaUri);
                int flags = item.g;
                return new MediaBrowserCompat$MediaItem(newDescription, flags);
            }
            if (parcelable instanceof MediaDescriptionCompat) {
                MediaDescriptionCompat d2 = (MediaDescriptionCompat) parcelable;
                String id2 = d2.g;
                Bundle extras2 = d2.m;
                Uri mediaUri2 = d2.n;
                CharSequence title2 = d2.h;
                CharSequence subtitle2 = d2.i;
                CharSequence description2 = d2.j;
                Bitmap iconBitmap2 = d2.k;
                Uri iconUri2 = d2.l;
                return new MediaDescriptionCompat(id2, title2, subtitle2, description2, iconBitmap2, iconUri2, extras2, mediaUri2);
            }
        }
        // Any other type, or any other API level, gets the same object back.
        return parcelable;
    }
}
