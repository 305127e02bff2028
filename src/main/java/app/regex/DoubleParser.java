package app.regex;

import kotlin.text.StringsKt;

/** Decimal parsing that gives null for text that is not a number (kotlin.text.StringsKt). */
public abstract class DoubleParser {
    public static final Double parse(String s) {
        return StringsKt.toDoubleOrNull(s);
    }

    public static final Double parseOrNull(String s) {
        return StringsKt.toDoubleOrNull(s);
    }

    public static final Double toDoubleOrNull(String s) {
        return StringsKt.toDoubleOrNull(s);
    }
}
