package Q2;

import java.util.List;

import kotlin.text.StringsKt;

/**
 * kotlin.text.StringsKt. v and m take the stdlib's defaults mask last: a set bit (2, 4) leaves the
 * second or third optional argument at its default.
 */
public final class h_2 {
    public static String A(int n, String s) {
        return StringsKt.take(s, n);
    }

    public static CharSequence B(CharSequence s) {
        return StringsKt.trim(s);
    }

    public static int m(CharSequence s, String other, int startIndex, boolean ignoreCase, int mask) {
        return StringsKt.indexOf(s, other, (mask & 2) != 0 ? 0 : startIndex, (mask & 4) == 0 && ignoreCase);
    }

    public static boolean p(CharSequence s) {
        return StringsKt.isBlank(s);
    }

    public static List<String> v(CharSequence s, char[] delimiters, int limit, int mask) {
        return StringsKt.split(s, delimiters, false, (mask & 4) != 0 ? 0 : limit);
    }

    public static String x(String s, char delimiter, String missingDelimiterValue) {
        return StringsKt.substringAfterLast(s, delimiter, missingDelimiterValue);
    }

    /** The text before the last '.', or missingDelimiterValue when there is none. */
    public static String z(String s, String missingDelimiterValue) {
        return StringsKt.substringBeforeLast(s, '.', missingDelimiterValue);
    }
}
