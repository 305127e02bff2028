package app.compat;

import app.encoding.ThrowingCallback;

public final class ErrorHandler2 implements ThrowingCallback {

    public static final ErrorHandler2 INSTANCE = new ErrorHandler2();

    static {
        // Runs once at class initialization, after INSTANCE is created.
        ExportCancel.register(ExportCancel.attach(SolveJob.class, ExportCancel.step(ExportCancel.attach(SolveJob.class, ExportCancel.step(ExportCancel.attach(SolveJob.class, ExportCancel.step(ExportCancel.attach(SolveJob.class, ExportCancel.step(ExportCancel.attach(SolveJob.class, new LatchedStream(1)), 2)), 3)), 4)), 5)));
    }

    @Override
    public final void invoke(Object error, Object failureClass) {
        // Never returns normally; failureClass is ignored.
        throw ExportCancel.asException(error);
    }
}
