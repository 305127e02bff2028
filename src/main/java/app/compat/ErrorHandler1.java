package app.compat;

import app.encoding.ThrowingCallback;

public final class ErrorHandler1 implements ThrowingCallback {

    public static final ErrorHandler1 INSTANCE = new ErrorHandler1();

    static {
        // Runs once, at class initialization, after INSTANCE exists.
        ExportCancel.register(ExportCancel.attach(SolveJob.class, ExportCancel.step(ExportCancel.attach(SolveJob.class, ExportCancel.step(ExportCancel.attach(SolveJob.class, new LatchedStream(1)), 2)), 3)));
    }

    @Override
    public final void invoke(Object error, Object failureClass) {
        // Always throws; failureClass is unused.
        throw ExportCancel.asException(error);
    }
}
