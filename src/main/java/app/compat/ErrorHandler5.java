package app.compat;

import app.encoding.ThrowingCallback;

public final class ErrorHandler5 implements ThrowingCallback {

    public static final ErrorHandler5 INSTANCE = new ErrorHandler5();

    static {
        // Executed once when the class initializes, after INSTANCE.
        ExportCancel.register(ExportCancel.attach(SolveJob.class, ExportCancel.step(ExportCancel.attach(SolveJob.class, ExportCancel.step(ExportCancel.attach(SolveJob.class, new LatchedStream(1)), 2)), 3)));
    }

    @Override
    public final void invoke(Object error, Object failureClass) {
        // Never returns; failureClass is ignored.
        throw ExportCancel.asException(error);
    }
}
