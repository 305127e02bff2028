package app.dispatch;

/** A job an ActionQueue runs. */
public interface QueuedJob extends Runnable {
}
