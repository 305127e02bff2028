package T;

/** A media3 transformer sample pipeline: h is its renderer. */
public final class S_2 {
    public U0.i0_2 h;
}
