package app.compat;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaBrowserCompat;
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
            if (parcelable instanceof MediaBrowserCompat.MediaItem) {
                MediaBrowserCompat.MediaItem item = (MediaBrowserCompat.MediaItem) parcelable;
                MediaDescriptionCompat d = item.getDescription();
                String id = d.getMediaId();
                Bundle extras = d.getExtras();
                Uri mediaUri = d.getMediaUri();
                CharSequence title = d.getTitle();
                CharSequence subtitle = d.getSubtitle();
                CharSequence description = d.getDescription();
                Bitmap iconBitmap = d.getIconBitmap();
                Uri iconUri = d.getIconUri();
                // The builder takes them in another order than they are read: title, subtitle,
                // description, icon bitmap, icon uri, then extras and media uri.
                MediaDescriptionCompat newDescription = new MediaDescriptionCompat.Builder().setMediaId(id).setTitle(title).setSubtitle(subtitle).setDescription(description).setIconBitmap(iconBitmap).setIconUri(iconUri).setExtras(extras).setMediaUri(mediaUri).build();
                int flags = item.getFlags();
                return new MediaBrowserCompat.MediaItem(newDescription, flags);
            }
            if (parcelable instanceof MediaDescriptionCompat) {
                MediaDescriptionCompat d2 = (MediaDescriptionCompat) parcelable;
                String id2 = d2.getMediaId();
                Bundle extras2 = d2.getExtras();
                Uri mediaUri2 = d2.getMediaUri();
                CharSequence title2 = d2.getTitle();
                CharSequence subtitle2 = d2.getSubtitle();
                CharSequence description2 = d2.getDescription();
                Bitmap iconBitmap2 = d2.getIconBitmap();
                Uri iconUri2 = d2.getIconUri();
                return new MediaDescriptionCompat.Builder().setMediaId(id2).setTitle(title2).setSubtitle(subtitle2).setDescription(description2).setIconBitmap(iconBitmap2).setIconUri(iconUri2).setExtras(extras2).setMediaUri(mediaUri2).build();
            }
        }
        // Any other type, or any other API level, gets the same object back.
        return parcelable;
    }
}
