package J1;

import java.io.Closeable;

import kotlin.io.CloseableKt;

/** CloseableKt.closeFinally: closes c, adding a close failure to cause when there is one. */
public final class q_2 {
    public static void a(Closeable c, Throwable cause) {
        CloseableKt.closeFinally(c, cause);
    }
}
