package app.dispatch;

import java.util.Set;

import app.queue.ActionQueue;

/** media3's MediaSessionStub: the connected and pending controllers. */
public abstract class SessionStub {
    public ActionQueue controllers;
    public Set pendingControllers;

    public abstract PlayerSnapshot snapshot(Object playerInfo);
}
