/*
 * Volatile fields let microphone-meter state written by one thread be seen by others.
 */
package app.camera;

public final class MicMeter {

  public volatile boolean stopped;
  public volatile boolean running;
  public volatile double levelDb;
  public volatile long lastRequested;
}
