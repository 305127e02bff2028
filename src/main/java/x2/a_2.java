package x2;

/** Two values (kotlin.Pair): g is the first, h the second. */
public final class a_2 {
    public final Object g;
    public final Object h;

    public a_2(Object g, Object h) {
        this.g = g;
        this.h = h;
    }
}
