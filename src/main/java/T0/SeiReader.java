package T0;

/**
 * media3's SeiReader as MediaCallbackHandler reads it: i holds its track outputs.
 */
public final class SeiReader {
    public Object i;
}
