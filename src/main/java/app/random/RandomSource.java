package app.random;

import kotlin.random.Random;

/** Random numbers from Kotlin's default generator (kotlin.random.Random.Default). */
public final class RandomSource {
    public static final RandomSource DEFAULT = new RandomSource();

    private RandomSource() {
    }

    public int nextInt() {
        return Random.Default.nextInt();
    }

    /** A number from from (inclusive) to until (exclusive). */
    public int nextIntBounded(int from, int until) {
        return Random.Default.nextInt(from, until);
    }
}
