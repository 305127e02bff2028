package y2;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** CollectionsKt.listOf(vararg). */
public final class h_2 {
    public static <T> List<T> b(T[] elements) {
        return CollectionsKt.listOf(elements);
    }
}
