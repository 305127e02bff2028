/*
 * Shared handler whose invoke throws what Registrar.unsupported returns for the error, ignoring
 * failureClass.
 */
package app.compat;

import app.encoding.ThrowingCallback;

public final class ErrorHandler2 implements ThrowingCallback {

    public static final ErrorHandler2 INSTANCE = new ErrorHandler2();

    static {
        // Runs once at class load, nesting five SolveJob.class annotations under nest levels 2 to
        // 5.
        Registrar.freeze(Registrar.annotate(SolveJob.class, Registrar.nest(Registrar.annotate(SolveJob.class, Registrar.nest(Registrar.annotate(SolveJob.class, Registrar.nest(Registrar.annotate(SolveJob.class, Registrar.nest(Registrar.annotate(SolveJob.class, new LatchedStream(1)), 2)), 3)), 4)), 5)));
    }

    @Override
    public final void invoke(Object error, Object failureClass) {
        throw Registrar.unsupported(error);
    }
}
