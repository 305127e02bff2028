package app.compat;

import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;

public abstract class StreamUtils {
    /** Copies all of in to out with a buffer of bufferSize bytes; returns the number of bytes copied. */
    public static final long copy(InputStream in, OutputStream out, int bufferSize) {
        return ByteStreamsKt.copyTo(in, out, bufferSize);
    }
}
