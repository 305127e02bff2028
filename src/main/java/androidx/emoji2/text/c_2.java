package androidx.emoji2.text;

import android.graphics.Paint;
import android.text.TextPaint;

/** Checks with its Paint whether a text has a glyph; b is the per-thread text builder. */
public final class c_2 {

    public static final ThreadLocal b = new ThreadLocal();
    public final Paint a = new TextPaint();
}
