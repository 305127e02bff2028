package app.dispatch;

/** Runs the wrapped runnable; JobThreadFactory hands it to each voice thread. */
public final class WrappedRunnable implements Runnable {
    public final int kind;
    public final Runnable inner;

    public WrappedRunnable(int kind, Runnable inner) {
        this.kind = kind;
        this.inner = inner;
    }

    @Override
    public final void run() {
        this.inner.run();
    }
}
