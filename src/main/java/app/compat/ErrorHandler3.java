package app.compat;

import app.encoding.ThrowingCallback;

public final class ErrorHandler3 implements ThrowingCallback {

    public static final ErrorHandler3 INSTANCE = new ErrorHandler3();

    static {
        // Runs once, at class initialization, after INSTANCE.
        ExportCancel.register(ExportCancel.attach(SolveJob.class, ExportCancel.step(ExportCancel.attach(SolveJob.class, new LatchedStream(1)), 2)));
    }

    @Override
    public final void invoke(Object error, Object failureClass) {
        // Always throws; failureClass is unused.
        throw ExportCancel.asException(error);
    }
}
