package app.compat;

import app.random.RandomGenerators;
import app.random.RandomSource;

public abstract class RangeRandomKt {
    public static final int randomInt(RandomSource rng, N2.c_2 range) {
        if (range.isEmpty()) throw new IllegalArgumentException("Cannot get random in empty range: " + range);
        int i = range.g;
        int i2 = range.h;
        // h + 1 would overflow at MAX_VALUE.
        if (i2 < Integer.MAX_VALUE) return RandomGenerators.instance.nextIntBounded(i, i2 + 1);
        // That case shifts both arguments down by one and adds it back.
        if (i > Integer.MIN_VALUE) return RandomGenerators.instance.nextIntBounded(i - 1, i2) + 1;
        // Reached only when g is MIN_VALUE and h is MAX_VALUE.
        return RandomGenerators.instance.nextInt();
    }
}
