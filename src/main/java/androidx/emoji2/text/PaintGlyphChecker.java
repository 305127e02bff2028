package androidx.emoji2.text;

import android.graphics.Paint;
import android.text.TextPaint;

/** Checks with its Paint whether a text has a glyph, with a text builder per thread. */
public final class PaintGlyphChecker {

    public static final ThreadLocal stringBuilder = new ThreadLocal();
    public final Paint textPaint = new TextPaint();
}
