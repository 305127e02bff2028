package app.dispatch;

/** The media3 MediaSession a notification controller is kept for. */
public final class ControllerKey {
}
