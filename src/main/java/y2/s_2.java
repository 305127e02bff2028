package y2;

import java.util.Set;

import kotlin.collections.SetsKt;

/** SetsKt.setOf(vararg). */
public final class s_2 {
    public static <T> Set<T> b(T[] elements) {
        return SetsKt.setOf(elements);
    }
}
