package app.compat;

import kotlin.comparisons.ComparisonsKt;

/** Null-safe ordering of two values (kotlin.comparisons.compareValues): null sorts first. */
public abstract class Comparisons {
    public static final int compare(Comparable a, Comparable b) {
        return ComparisonsKt.compareValues(a, b);
    }
}
