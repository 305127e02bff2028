package app.collections;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.SetsKt;

/** Read-only sets that keep the order of their elements (kotlin.collections.SetsKt). */
public abstract class SetFactory {
    @SafeVarargs
    public static final <T> Set<T> of(T... elements) {
        return SetsKt.setOf(elements);
    }

    @SafeVarargs
    public static final <T> Set<T> setOf(T... elements) {
        return SetsKt.setOf(elements);
    }

    /** The elements of a, then those of b not in a. */
    public static final <T> LinkedHashSet<T> union(Set<? extends T> a, Set<? extends T> b) {
        LinkedHashSet<T> set = new LinkedHashSet<>(a);
        set.addAll(b);
        return set;
    }
}
