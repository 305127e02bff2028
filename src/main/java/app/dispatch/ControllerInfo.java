package app.dispatch;

/** media3's MediaSession.ControllerInfo as the session code reads it. */
public final class ControllerInfo {
    public String packageName;
    public Object callback;
    public int interfaceVersion;
}
