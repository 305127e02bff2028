/*
 * One read-only empty list from Kotlin, shared under three names that all point to the same
 * instance.
 */
package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Kotlin's read-only empty list. */
public abstract class EmptyLists {
    public static final List INSTANCE = CollectionsKt.emptyList();
    public static final List EMPTY = INSTANCE;
    public static final List EMPTY_LIST = INSTANCE;
}
