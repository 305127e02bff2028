package app.collections;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

/** Kotlin's array helpers (kotlin.collections.ArraysKt). */
public abstract class ArrayUtil {
    /** A list view of the array. */
    public static final <T> List<T> asList(T[] array) {
        return ArraysKt.asList(array);
    }

    /** The bytes, each turned to text by transform, with no separator. */
    public static final String joinBytes(byte[] bytes, Function1<? super Byte, ? extends CharSequence> transform) {
        return ArraysKt.joinToString(bytes, "", "", "", -1, "...", transform);
    }
}
