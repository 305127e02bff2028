/*
 * Reads a Reader to its end and returns the text as one String.
 */
package J1;

import java.io.Reader;

import kotlin.io.TextStreamsKt;

/** TextStreamsKt.readText. */
public final class s_2 {
    public static String a(Reader reader) {
        return TextStreamsKt.readText(reader);
    }
}
