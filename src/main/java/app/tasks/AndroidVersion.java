package app.tasks;

import android.os.Build;

import androidx.media3.common.util.Util;

public abstract class AndroidVersion {
    /** The API level of the device. */
    public static final int sdkInt = Build.VERSION.SDK_INT;

    /** A track type's name for log lines, e.g. "video". */
    public static final String trackTypeName(int trackType) {
        return Util.getTrackTypeString(trackType);
    }
}
