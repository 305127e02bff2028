package app.compat;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

/** Reads of track formats and container metadata that give null when the value is absent or unreadable. */
public final class MediaFormatUtils {
    private MediaFormatUtils() {
    }

    /** a metadata value (MediaMetadataRetriever.METADATA_KEY_*) as an int */
    public static Integer extractMetadataInt(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        if (value == null) return null;
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Integer readInt(MediaMetadataRetriever retriever, int key) {
        return extractMetadataInt(retriever, key);
    }

    /** a numeric format entry, whether it is stored as an int, a long or a float */
    private static Number number(MediaFormat format, String key) {
        if (!format.containsKey(key)) return null;
        try {
            return format.getInteger(key);
        } catch (ClassCastException e) {
        }
        try {
            return format.getLong(key);
        } catch (ClassCastException e) {
        }
        try {
            return format.getFloat(key);
        } catch (ClassCastException e) {
            return null;
        }
    }

    public static String mimeType(MediaFormat format) {
        if (!format.containsKey(MediaFormat.KEY_MIME)) return null;
        try {
            return format.getString(MediaFormat.KEY_MIME);
        } catch (ClassCastException e) {
            return null;
        }
    }

    public static String trackMime(MediaFormat format) {
        return mimeType(format);
    }

    public static Integer getInteger(MediaFormat format, String key) {
        Number value = number(format, key);
        return value != null ? value.intValue() : null;
    }

    public static Integer trackInt(MediaFormat format, String key) {
        return getInteger(format, key);
    }

    /** the track duration in microseconds */
    public static Long durationUs(MediaFormat format) {
        Number value = number(format, MediaFormat.KEY_DURATION);
        return value != null ? value.longValue() : null;
    }

    public static Long trackLong(MediaFormat format) {
        return durationUs(format);
    }

    public static Double frameRate(MediaFormat format) {
        Number value = number(format, MediaFormat.KEY_FRAME_RATE);
        return value != null ? value.doubleValue() : null;
    }
}
