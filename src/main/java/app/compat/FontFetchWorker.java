package app.compat;

import android.os.Handler;

import androidx.core.util.Consumer;

import java.util.concurrent.Callable;

/** Runs task on the worker thread and posts its result (null when it threw) to callback on handler. */
public final class FontFetchWorker implements Runnable {
    public Callable task;
    public Consumer callback;
    public Handler handler;

    @Override
    public void run() {
        Object result;
        try {
            result = task.call();
        } catch (Exception e) {
            result = null;
        }
        final Object reply = result;
        final Consumer target = callback;
        handler.post(() -> target.accept(reply));
    }
}
