package S0;

/**
 * media3's MediaController as its connection code (MediaCallbackHandler) calls it: s releases it,
 * m reports the connection as accepted.
 */
public interface x_2 {
    void s();

    void m();
}
