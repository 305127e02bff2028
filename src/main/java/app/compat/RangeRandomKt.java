package app.compat;

import app.random.RandomSource;

import kotlin.ranges.IntRange;

public abstract class RangeRandomKt {
    public static final int nextInt(RandomSource rng, IntRange range) {
        if (range.isEmpty()) throw new IllegalArgumentException("Cannot get random in empty range: " + range);
        int i = range.getFirst();
        int i2 = range.getLast();
        // last + 1 would overflow at MAX_VALUE.
        if (i2 < Integer.MAX_VALUE) return rng.nextIntBounded(i, i2 + 1);
        // That case shifts both arguments down by one and adds it back.
        if (i > Integer.MIN_VALUE) return rng.nextIntBounded(i - 1, i2) + 1;
        // Reached only when first is MIN_VALUE and last is MAX_VALUE.
        return rng.nextInt();
    }
}
