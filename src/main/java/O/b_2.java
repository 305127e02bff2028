package O;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * media3's Cue as the subtitle and cue-encoding code builds it. Only its bitmap is kept here.
 */
public final class b_2 {
    /** Bundle key under which a cue's bitmap is stored as bytes. */
    public static final String w = "bitmapBytes";

    public final Bitmap d;

    public b_2(CharSequence text, Object textAlignment, Object multiRowAlignment, Bitmap bitmap, float line, int lineType, int lineAnchor,
            float position, int positionAnchor, int textSizeType, float textSize, float size, float bitmapHeight, boolean windowColorSet,
            int windowColor, int verticalType, float shearDegrees) {
        this.d = bitmap;
    }

    /** The cue's fields without its bitmap. */
    public Bundle b() {
        return new Bundle();
    }
}
