package app.regex;

import kotlin.text.StringsKt;

/** Whole-number parsing that gives null for text that is not a number (kotlin.text.StringsKt). */
public abstract class IntParser {
    public static final Integer parse(String s) {
        return StringsKt.toIntOrNull(s);
    }

    public static final Integer parseOrNull(String s) {
        return StringsKt.toIntOrNull(s);
    }

    public static final Integer parseIntOrNull(String s) {
        return StringsKt.toIntOrNull(s);
    }

    public static final Integer toIntOrNull(String s) {
        return StringsKt.toIntOrNull(s);
    }

    public static final Long toLongOrNull(String s) {
        return StringsKt.toLongOrNull(s);
    }
}
