package app.dispatch;

import java.util.Set;

/** media3's MediaControllerImplBase as its listener and session-command lambdas read it. */
public final class SessionController {
    public Set pendingSequences;
    public Object currentState;
    public Object controllerStub;
}
