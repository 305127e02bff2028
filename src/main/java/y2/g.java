package y2;

import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;

/** CollectionsKt.sortedWith. */
public final class g {
    public static <T> List<T> l(Iterable<? extends T> items, Comparator<? super T> comparator) {
        return CollectionsKt.sortedWith(items, comparator);
    }
}
