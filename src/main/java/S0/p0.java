package S0;

/** media3's MediaSession.ControllerInfo as a session task answers it. */
public abstract class p0 {
    public abstract void onSessionResult(int sequence, C1_2 result);
}
