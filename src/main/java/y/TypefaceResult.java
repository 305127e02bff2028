package y;

import android.graphics.Typeface;

/** The outcome of a font fetch: a typeface and code 0, or no typeface and a failure code. */
public final class TypefaceResult {
    public final Typeface typeface;
    public final int code;

    public TypefaceResult(Typeface typeface) {
        this.typeface = typeface;
        this.code = 0;
    }

    public TypefaceResult(int code) {
        this.typeface = null;
        this.code = code;
    }
}
