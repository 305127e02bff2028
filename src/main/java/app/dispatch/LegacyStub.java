package app.dispatch;

import java.util.List;

import app.legacy.CompatSessionImpl;

/** media3's MediaSessionLegacyStub: its compat session, whose queue it sets. */
public final class LegacyStub {
    public CompatSessionImpl sessionCompat;

    public static void setQueue(CompatSessionImpl session, List queue) {
        session.setQueue(queue);
    }
}
