package S0;

/** media3's MediaSessionStub statics. */
public final class l1_2 {
    /** Sends a session result to the controller. */
    public static void N0(p0 controller, int sequence, C1_2 result) {
        controller.onSessionResult(sequence, result);
    }
}
