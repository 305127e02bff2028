/*
 * Creates the threads for two pools, chosen by the kind given to the constructor: kind 0 gives a
 * lowered-priority "tff-fx-job" thread, and any other kind gives a "tff-voice" thread whose
 * runnable is wrapped.
 */
package app.analysis;

import app.dispatch.WrappedRunnable;

import java.util.concurrent.ThreadFactory;

/** Kind 0 makes low-priority job threads; any other kind makes voice threads. */
public final class JobThreadFactory implements ThreadFactory {

    public final int kind;

    public JobThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                Thread thread = new Thread(runnable, "tff-fx-job");
                // Priority 4 is one step below Java's normal priority of 5, so job threads yield
                // CPU to normal threads.
                thread.setPriority(4);
                return thread;
            default:
                return new Thread(new WrappedRunnable(21, runnable), "tff-voice");
        }
    }
}
