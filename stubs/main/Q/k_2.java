package Q;

/** media3-transformer's ProgressHolder (not served): a percentage read out of the transformer. */
public final class k_2 {
    public int a;
}
