/*
 * A session task maps a session, controller and sequence number to a result.
 */
package S0;

/** media3's MediaSessionStub.SessionTask. */
public interface c0_2 {
    Object k(y0_2 session, p0 controller, int sequence);
}
