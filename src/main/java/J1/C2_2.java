package J1;

import kotlin.ranges.RangesKt;

/** RangesKt.coerceIn. */
public final class C2_2 {
    public static double b(double value, double min, double max) {
        return RangesKt.coerceIn(value, min, max);
    }

    public static int d(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }
}
