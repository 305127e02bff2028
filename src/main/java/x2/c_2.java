package x2;

import kotlin.Result;

/** Result.exceptionOrNull for a value caught the runCatching way. */
public final class c_2 {
    public static Throwable a(Object result) {
        return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
    }
}
