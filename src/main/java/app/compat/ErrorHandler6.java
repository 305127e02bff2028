/*
 * Shared handler whose invoke throws what Registrar.unsupported returns for the error, ignoring
 * failureClass.
 */
package app.compat;

import app.encoding.ThrowingCallback;

public final class ErrorHandler6 implements ThrowingCallback {

    public static final ErrorHandler6 INSTANCE = new ErrorHandler6();

    static {
        // Runs once at class load, after INSTANCE is created, since static initializers run in
        // source order; nests seven annotations under levels 2 to 7.
        Registrar.freeze(Registrar.annotate(SolveJob.class, Registrar.nest(Registrar.annotate(SolveJob.class, Registrar.nest(Registrar.annotate(SolveJob.class, Registrar.nest(Registrar.annotate(SolveJob.class, Registrar.nest(Registrar.annotate(SolveJob.class, Registrar.nest(Registrar.annotate(SolveJob.class, Registrar.nest(Registrar.annotate(SolveJob.class, new LatchedStream(1)), 2)), 3)), 4)), 5)), 6)), 7)));
    }

    @Override
    public final void invoke(Object error, Object failureClass) {
        throw Registrar.unsupported(error);
    }
}
