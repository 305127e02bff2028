package app.camera;

/**
 * Flags shared across threads; volatile makes each write visible without locking.
 */
public final class RecordingState {

  public volatile boolean stopped;
  public volatile boolean paused;
  public volatile double progress;
  public volatile long startTime;
}
