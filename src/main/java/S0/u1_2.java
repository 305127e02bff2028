package S0;

/** media3's PlayerWrapper: w0() checks its thread, a is the ExoPlayer. */
public abstract class u1_2 {
    public U.x_2 a;

    public abstract void w0();
}
