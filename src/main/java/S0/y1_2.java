package S0;

/** media3's SessionCommand: a is its code, b its custom action. */
public final class y1_2 {
    public int a;
    public String b;
}
