package app.legacy;

import java.util.List;

/** The compat MediaSession implementation: its implementation object, token and queue. */
public abstract class CompatSessionImpl {
    public Object impl;
    public Token token;

    public abstract void setQueue(List queue);

    /** The compat session token; inner is the platform MediaSession.Token. */
    public static final class Token {
        public Object inner;
    }
}
