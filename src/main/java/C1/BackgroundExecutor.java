/*
 * Adapts an Android Handler to Executor by posting each task to the handler's looper thread.
 */
package C1;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/** Runs each task on the handler's thread (androidx RequestExecutor.HandlerExecutor). */
public final class BackgroundExecutor implements Executor {
    public final int kind;
    public final Handler handler;

    public BackgroundExecutor(int kind, Handler handler) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        // post returns false once the handler's looper is quitting, so the task would never run
        // and is refused instead.
        if (!handler.post(command)) {
            throw new RejectedExecutionException(handler + " is shutting down");
        }
    }
}
