package J1;

import kotlin.collections.ArraysKt;

/** The copyOfRange end check: toIndex past size throws IndexOutOfBoundsException. */
public final class g4 {
    public static void a(int toIndex, int size) {
        ArraysKt.copyOfRangeToIndexCheck(toIndex, size);
    }
}
