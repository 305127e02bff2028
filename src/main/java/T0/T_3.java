package T0;

/**
 * A media3 TS payload reader as MediaCallbackHandler reads it: i holds its track outputs.
 */
public final class T_3 {
    public Object i;
}
