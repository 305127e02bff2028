package S0;

/** media3's CommandButton: a is its session command. */
public final class b_2 {
    public y1_2 a;
}
