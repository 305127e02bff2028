package app.gms.tasks;

/** Marks a host that forwards lifecycle events to LifecycleCallbacks. */
public interface LifecycleSupport {
}
