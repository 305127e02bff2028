package J1;

import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;

/** ByteStreamsKt.copyTo (a) and readBytes (b). */
public final class p_2 {
    public static long a(InputStream in, OutputStream out, int bufferSize) {
        return ByteStreamsKt.copyTo(in, out, bufferSize);
    }

    public static byte[] b(InputStream in) {
        return ByteStreamsKt.readBytes(in);
    }
}
