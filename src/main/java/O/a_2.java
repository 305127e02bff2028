package O;

import android.graphics.Color;

import androidx.media3.common.text.Cue;

/**
 * media3's Cue.Builder as the subtitle code fills it: a text, e line, f lineType, g lineAnchor,
 * h position, j textSizeType, k textSize, l size, p verticalType; a() builds the cue.
 */
public final class a_2 {
    public CharSequence a;
    public float e = Cue.DIMEN_UNSET;
    public int f = Cue.TYPE_UNSET;
    public int g = Cue.TYPE_UNSET;
    public float h = Cue.DIMEN_UNSET;
    public int j = Cue.TYPE_UNSET;
    public float k = Cue.DIMEN_UNSET;
    public float l = Cue.DIMEN_UNSET;
    public int p = Cue.TYPE_UNSET;

    public b_2 a() {
        return new b_2(a, null, null, null, e, f, g, h, Cue.TYPE_UNSET, j, k, l, Cue.DIMEN_UNSET, false, Color.BLACK, p, 0.0F);
    }
}
