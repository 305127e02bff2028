/*
 * Holds one background job's progress and outcome. The worker writes stage and fraction through
 * report and sets the final state, and JobTracker reads them under the same monitor. The cancel
 * flag and cancel handle coordinate stopping in either order.
 */
package app.analysis;

import app.compat.MathUtils;

import app.cutout.TaskRunner;

import kotlin.jvm.internal.Intrinsics;

public final class JobState {
    public final String key;
    public final String kind;
    public final long startedAt;
    public volatile String state;
    public String stage;
    public double fraction;
    public String error;
    public Object result;
    public volatile boolean cancelled;
    public TaskRunner cancelHandle;

    public JobState(String key, String kind) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.key = key;
        this.kind = kind;
        // Recorded in whole seconds since the epoch, which getStatus sends as "started".
        this.startedAt = System.currentTimeMillis() / 1000;
        this.state = "running";
        this.stage = "starting";
        // An empty error means no error, and getStatus omits the field in that case.
        this.error = "";
    }

    public final synchronized void report(String stage, double fraction) {
        this.stage = stage;
        // The fraction is clamped into 0 to 1, so 1.3 is stored as 1.0 and -0.2 as 0.0.
        this.fraction = MathUtils.clamp(fraction, 0.0d, 1.0d);
    }

    /** Stores the handle that stops the work; runs it at once if cancelling was already asked. */
    public final void attachCancelHandle(TaskRunner run) {
        boolean alreadyCancelled;
        synchronized (this) {
            this.cancelHandle = run;
            alreadyCancelled = this.cancelled;
        }
        // The handle runs outside the lock. This covers a cancel that set the flag before any
        // handle was attached.
        if (alreadyCancelled) {
            run.invoke();
        }
    }
}
