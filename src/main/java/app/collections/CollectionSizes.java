package app.collections;

import kotlin.collections.CollectionsKt;

/** The size of a collection, or 10 for an iterable of unknown size (a capacity hint). */
public abstract class CollectionSizes {
    public static final int sizeOf(Iterable<?> items) {
        return CollectionsKt.collectionSizeOrDefault(items, 10);
    }

    public static final int sizeOrDefault(Iterable<?> items) {
        return CollectionsKt.collectionSizeOrDefault(items, 10);
    }
}
