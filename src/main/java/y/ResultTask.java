package y;

import android.graphics.Typeface;

/** The outcome of a font fetch: a typeface and code 0, or no typeface and a failure code. */
public final class ResultTask {
    public final Typeface typeface;
    public final int code;

    public ResultTask(Typeface typeface) {
        this.typeface = typeface;
        this.code = 0;
    }

    public ResultTask(int code) {
        this.typeface = null;
        this.code = code;
    }
}
