package Q2;

import kotlin.text.StringsKt;

/** StringsKt.toIntOrNull. */
public final class o_2 {
    public static Integer b(String s) {
        return StringsKt.toIntOrNull(s);
    }
}
