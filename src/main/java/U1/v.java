package U1;

/** An immediate null future. */
public final class v {
    public static final v h = new v();
}
