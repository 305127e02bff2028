package U0;

/** A media3-transformer renderer: e takes its values, f is its state. */
public final class i0_2 {
    public T.p0 e;
    public Object f;
}
