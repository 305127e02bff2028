package Q2;

import kotlin.text.StringsKt;

/** kotlin.text.StringsKt's case-sensitive startsWith (g) and endsWith (d). */
public final class p_2 {
    public static boolean d(String s, String suffix) {
        return StringsKt.endsWith(s, suffix, false);
    }

    public static boolean g(String s, String prefix) {
        return StringsKt.startsWith(s, prefix, false);
    }
}
