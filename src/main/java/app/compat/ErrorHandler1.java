/*
 * Shared handler whose invoke throws what Registrar.unsupported returns for the error, ignoring
 * failureClass.
 */
package app.compat;

import app.encoding.ThrowingCallback;

public final class ErrorHandler1 implements ThrowingCallback {

    public static final ErrorHandler1 INSTANCE = new ErrorHandler1();

    static {
        // Runs once at class load, nesting three annotations under levels 2 and 3.
        Registrar.freeze(Registrar.annotate(SolveJob.class, Registrar.nest(Registrar.annotate(SolveJob.class, Registrar.nest(Registrar.annotate(SolveJob.class, new LatchedStream(1)), 2)), 3)));
    }

    @Override
    public final void invoke(Object error, Object failureClass) {
        throw Registrar.unsupported(error);
    }
}
