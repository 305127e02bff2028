package J1;

import kotlin.math.MathKt;

/** MathKt.roundToInt (a) and roundToLong (b). */
public final class K_2 {
    public static int a(double value) {
        return MathKt.roundToInt(value);
    }

    public static long b(double value) {
        return MathKt.roundToLong(value);
    }
}
