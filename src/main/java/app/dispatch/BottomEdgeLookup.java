package app.dispatch;

import kotlin.jvm.functions.Function2;

/** Alpha (0..255) at column i, depth rows up from the bottom of a width-wide plane of height rows. */
public final class BottomEdgeLookup implements Function2<Object, Object, Object> {
    public final byte[] alpha;
    public final int height, width;

    public BottomEdgeLookup(byte[] alpha, int height, int width) {
        this.alpha = alpha;
        this.height = height;
        this.width = width;
    }

    @Override
    public Object invoke(Object i, Object depth) {
        return alpha[(height - 1 - (Integer) depth) * width + (Integer) i] & 0xff;
    }
}
