/*
 * Static wrappers that pass straight to kotlin.text.StringsKt, with no state. Several names share
 * one call, so trim and normalize, the three take variants and each after or stem pair behave
 * alike.
 */
package app.regex;

import java.util.List;

import kotlin.text.StringsKt;

/** Kotlin's string helpers (kotlin.text.StringsKt) under the names the app calls them by. */
public abstract class StringUtils {
    public static final CharSequence trim(CharSequence s) {
        return StringsKt.trim(s);
    }

    public static final CharSequence normalize(CharSequence s) {
        return StringsKt.trim(s);
    }

    /**
     * True for an empty string as well as one holding only whitespace.
     */
    public static final boolean isBlank(CharSequence s) {
        return StringsKt.isBlank(s);
    }

    /**
     * Note the argument order: n comes first. Gives the first n characters, or the whole string
     * when shorter; a negative n throws.
     */
    public static final String take(int n, String s) {
        return StringsKt.take(s, n);
    }

    public static final String truncate(int n, String s) {
        return StringsKt.take(s, n);
    }

    public static final String prefix(int n, String s) {
        return StringsKt.take(s, n);
    }

    /**
     * Pads on the left with '0' up to length: "7" at 3 gives "007". Longer strings come back
     * unchanged.
     */
    public static final String zeroPad(int length, String s) {
        return StringsKt.padStart(s, length, '0');
    }

    /** split(s, delimiters, limit, defaults): Kotlin's split with ignoreCase false. */
    public static final List<String> split(CharSequence s, char[] delimiters, int limit, int defaults) {
        // A limit of 0 means no limit; with limit 2, "a,b,c" on ',' gives ["a", "b,c"].
        return StringsKt.split(s, delimiters, false, limit);
    }

    public static final boolean contains(CharSequence s, char c) {
        return StringsKt.contains(s, c, false);
    }

    public static final boolean contains(CharSequence s, CharSequence other) {
        return StringsKt.contains(s, other, false);
    }

    public static final int indexOf(CharSequence s, String other, int start, boolean ignoreCase, int defaults) {
        return StringsKt.indexOf(s, other, start, ignoreCase);
    }

    public static final int indexOfChar(CharSequence s, char c, boolean ignoreCase, int defaults) {
        return StringsKt.indexOf(s, c, 0, ignoreCase);
    }

    public static final String removePrefix(String s, String prefix) {
        return StringsKt.removePrefix(s, prefix);
    }

    public static final String substringBefore(String s, char delimiter) {
        // Falls back to the whole string: "a.b" gives "a", "ab" gives "ab".
        return StringsKt.substringBefore(s, delimiter, s);
    }

    public static final String substringAfter(String s, char delimiter, String missing) {
        // Cuts at the first delimiter: "a/b/c" on '/' gives "b/c"; without one, missing comes
        // back.
        return StringsKt.substringAfter(s, delimiter, missing);
    }

    public static final String afterFirst(String s, char delimiter, String missing) {
        return StringsKt.substringAfter(s, delimiter, missing);
    }

    public static final String afterLast(String s, char delimiter, String missing) {
        // Cuts at the last delimiter instead: "a/b/c" gives "c".
        return StringsKt.substringAfterLast(s, delimiter, missing);
    }

    public static final String extOrDefault(String s, char delimiter, String missing) {
        return StringsKt.substringAfterLast(s, delimiter, missing);
    }

    public static final String baseName(String s, String missing) {
        // Cuts at the last '.': "song.tar.gz" gives "song.tar"; a name with no dot gives missing.
        return StringsKt.substringBeforeLast(s, '.', missing);
    }

    public static final String stem(String s, String missing) {
        return StringsKt.substringBeforeLast(s, '.', missing);
    }
}
