/*
 * Case-sensitive prefix, suffix and replace helpers passed straight to kotlin.text.StringsKt;
 * startsWith and hasPrefix make the same call.
 */
package app.regex;

import kotlin.text.StringsKt;

/** Kotlin's prefix, suffix and replace helpers (kotlin.text.StringsKt), case-sensitive. */
public abstract class StringUtils2 {
    public static final boolean startsWith(String s, String prefix) {
        return StringsKt.startsWith(s, prefix, false);
    }

    public static final boolean hasPrefix(String s, String prefix) {
        return StringsKt.startsWith(s, prefix, false);
    }

    public static final boolean endsWith(String s, String suffix) {
        return StringsKt.endsWith(s, suffix, false);
    }

    public static final String replace(String s, String oldValue, String newValue) {
        // Replaces every occurrence of oldValue, not just the first, matching case exactly.
        return StringsKt.replace(s, oldValue, newValue, false);
    }
}
