package g0;

/** The value a g0.v callback is given. */
public final class w {
}
