package app.compat;

import java.io.Closeable;

import kotlin.io.CloseableKt;

/**
 * Closes a resource at the end of a use block (kotlin.io.CloseableKt): a failure while closing is
 * added to cause as suppressed, or thrown when cause is null. A null resource is skipped.
 */
public abstract class CloseUtils {
    public static final void close(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    public static final void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    public static final void closeSafely(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
