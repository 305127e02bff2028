package O;

/**
 * media3's Cue.Builder as the subtitle code fills it: a text, e line, f lineType, g lineAnchor,
 * h position, j textSizeType, k textSize, l size, p verticalType; a() builds the cue.
 */
public final class a_2 {
    public CharSequence a;
    public float e = -3.4028235E38F;
    public int f = Integer.MIN_VALUE;
    public int g = Integer.MIN_VALUE;
    public float h = -3.4028235E38F;
    public int j = Integer.MIN_VALUE;
    public float k = -3.4028235E38F;
    public float l = -3.4028235E38F;
    public int p = Integer.MIN_VALUE;

    public b_2 a() {
        return new b_2(a, null, null, null, e, f, g, h, Integer.MIN_VALUE, j, k, l, -3.4028235E38F, false, -16777216, p, 0.0F);
    }
}
