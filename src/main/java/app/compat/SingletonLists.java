/*
 * Four static factories each wrap one element in a one-element read-only list through kotlin's
 * CollectionsKt.listOf; their bodies are identical, so any of them can stand in for another.
 */
package app.compat;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** One-element read-only lists (kotlin.collections.CollectionsKt.listOf). */
public abstract class SingletonLists {
    public static final <T> List<T> fromUri(T element) {
        return CollectionsKt.listOf(element);
    }

    public static final <T> List<T> pathList(T element) {
        return CollectionsKt.listOf(element);
    }

    public static final <T> List<T> forKind(T element) {
        return CollectionsKt.listOf(element);
    }

    public static final <T> List<T> asList(T element) {
        return CollectionsKt.listOf(element);
    }
}
