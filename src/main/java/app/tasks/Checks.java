/*
 * Static pass-throughs to media3's Assertions and Log and to Objects.requireNonNull, so callers
 * get the library's exceptions and logging. checkArgument and checkTrue make the same check.
 */
package app.tasks;

import java.util.Objects;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Log;

/** Argument and state checks (media3 Assertions) and log lines (media3 Log). */
public abstract class Checks {
    public static final void checkArgument(boolean condition) {
        Assertions.checkArgument(condition);
    }

    /** Throws IllegalArgumentException with message unless condition holds. */
    public static final void checkArgument(String message, boolean condition) {
        // The message goes second to Assertions, the reverse of this method's order.
        Assertions.checkArgument(condition, message);
    }

    public static final void checkTrue(boolean condition) {
        Assertions.checkArgument(condition);
    }

    public static final void checkState(boolean condition) {
        // Throws IllegalStateException, not IllegalArgumentException, when condition is false.
        Assertions.checkState(condition);
    }

    public static final <T> T checkNotNull(T value) {
        // Returns value itself, so the check can wrap an expression; null throws.
        return Assertions.checkNotNull(value);
    }

    public static final <T> T checkNotNull(T value, String message) {
        return Assertions.checkNotNull(value, message);
    }

    public static final <T> T requireNonNull(T value, String message) {
        // Uses the JDK's check, which throws NullPointerException carrying message.
        return Objects.requireNonNull(value, message);
    }

    public static final void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static final void log(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    public static final void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
