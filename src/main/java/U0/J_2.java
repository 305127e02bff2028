package U0;

/** A media3-transformer value handed to a listener. */
public final class J_2 {
}
