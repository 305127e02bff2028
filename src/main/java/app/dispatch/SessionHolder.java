package app.dispatch;

/** Holds the media3 session a connection is made to. */
public final class SessionHolder {
    public SessionCore session;
}
