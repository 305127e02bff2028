package app.dispatch;

import android.os.Bundle;

import com.google.common.collect.ImmutableList;

/** media3's MediaSessionImpl as TaskRunnable kinds 4 to 7 read it. */
public abstract class SessionCore {
    public PlayerWrapper player;
    public LegacyStub legacyStub;
    public ImmutableList defaultLayout, defaultMediaButtons, customLayout;
    public SessionInfo sessionInfo;
    public Bundle sessionExtras;
    public boolean trackControllers;
    public Object callback;

    public abstract boolean isReleased();

    public abstract ConnectResult onConnect(ControllerInfo controller);

    /** Whether the controller is the system UI's. */
    public static boolean isSystemController(ControllerInfo controller) {
        return controller != null && "com.android.systemui".equals(controller.packageName);
    }

    /** The session's state, copied for a new connection. */
    public abstract static class SessionInfo {
        public SessionInfo state;

        public abstract Object copy();
    }
}
