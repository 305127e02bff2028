package Q2;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** kotlin.text.Charsets: a is UTF-8, b US-ASCII, c ISO-8859-1 (the order the stdlib declares them in). */
public final class a_2 {
    public static final Charset a = Charsets.UTF_8;
    public static final Charset b = Charsets.US_ASCII;
    public static final Charset c = Charsets.ISO_8859_1;
}
