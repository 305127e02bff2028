package app.compat;

import app.encoding.ThrowingCallback;

public final class ErrorHandler4 implements ThrowingCallback {

    public static final ErrorHandler4 INSTANCE = new ErrorHandler4();

    static {
        // Runs once at class initialization, after INSTANCE exists.
        ExportCancel.register(ExportCancel.attach(SolveJob.class, ExportCancel.step(ExportCancel.attach(SolveJob.class, ExportCancel.step(ExportCancel.attach(SolveJob.class, new LatchedStream(1)), 2)), 3)));
    }

    @Override
    public final void invoke(Object error, Object failureClass) {
        // Always throws; failureClass is never read.
        throw ExportCancel.asException(error);
    }
}
