/*
 * Shared handler whose invoke throws what Registrar.unsupported returns for the error.
 */
package app.compat;

import app.encoding.ThrowingCallback;

public final class ErrorHandler3 implements ThrowingCallback {

    public static final ErrorHandler3 INSTANCE = new ErrorHandler3();

    static {
        // Runs once at class load: two annotations joined by one nest of level 2.
        Registrar.freeze(Registrar.annotate(SolveJob.class, Registrar.nest(Registrar.annotate(SolveJob.class, new LatchedStream(1)), 2)));
    }

    @Override
    public final void invoke(Object error, Object failureClass) {
        throw Registrar.unsupported(error);
    }
}
