package app.random;

/** The generator behind RandomSource.DEFAULT. */
public abstract class RandomGenerators {
    public static final RandomSource instance = RandomSource.DEFAULT;
}
