package M;

/** A media3 transformer value a renderer is given (MediaCallbackHandler.b); a(null) gives a fresh one. */
public final class y0_2 {
    public static y0_2 a(y0_2 value) {
        return value != null ? value : new y0_2();
    }
}
