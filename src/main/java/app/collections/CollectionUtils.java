/*
 * Exposes Kotlin's CollectionsKt list helpers as static Java methods. Most pass their arguments
 * straight through. sortWith takes the comparator before the list and swaps them for Kotlin.
 * joinToString replaces a null separator, prefix or postfix with Kotlin's defaults, and join
 * forwards to it.
 */
package app.collections;

import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/** Kotlin's list helpers (kotlin.collections.CollectionsKt) under the names the app calls them by. */
public abstract class CollectionUtils {
    /**
     * Kotlin's first throws NoSuchElementException on an empty list.
     */
    public static final <T> T first(List<? extends T> list) {
        return CollectionsKt.first(list);
    }

    /**
     * Like first, this throws NoSuchElementException when the list is empty.
     */
    public static final <T> T last(List<? extends T> list) {
        return CollectionsKt.last(list);
    }

    /**
     * Returns null for an empty list instead of throwing.
     */
    public static final <T> T lastOrNull(List<? extends T> list) {
        return CollectionsKt.lastOrNull(list);
    }

    public static final <T> List<T> toList(Iterable<? extends T> items) {
        return CollectionsKt.toList(items);
    }

    /**
     * Keeps the first occurrence of each equal element, in the original order.
     */
    public static final <T> List<T> distinct(Iterable<? extends T> items) {
        return CollectionsKt.distinct(items);
    }

    /**
     * Returns a new sorted list and leaves items unchanged; Kotlin's sort is stable, so equal
     * elements keep their order.
     */
    public static final <T> List<T> sortedWith(Iterable<? extends T> items, Comparator<? super T> comparator) {
        return CollectionsKt.sortedWith(items, comparator);
    }

    /** Sorts list in place. */
    public static final <T> void sortWith(Comparator<? super T> comparator, List<T> list) {
        // The comparator comes first here, but CollectionsKt.sortWith takes the list first, so the
        // arguments are swapped.
        CollectionsKt.sortWith(list, comparator);
    }

    /**
     * joinToString(items, separator, prefix, postfix, transform, defaults): a null separator, prefix or
     * postfix takes Kotlin's default (", ", "", ""); a null transform uses toString().
     */
    public static final <T> String joinToString(Iterable<? extends T> items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Function1<? super T, ? extends CharSequence> transform, int defaults) {
        // A limit of -1 means no truncation, so the "..." marker is never added; for example
        // ["a","b"] with all nulls gives "a, b".
        return CollectionsKt.joinToString(items, separator != null ? separator : ", ", prefix != null ? prefix : "",
                postfix != null ? postfix : "", -1, "...", transform);
    }

    public static final <T> String join(Iterable<? extends T> items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Function1<? super T, ? extends CharSequence> transform, int defaults) {
        return joinToString(items, separator, prefix, postfix, transform, defaults);
    }
}
