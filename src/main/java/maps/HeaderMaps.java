package maps;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Read-only header maps built from name/value pairs (kotlin.collections.MapsKt). */
public abstract class HeaderMaps {
    public static final Map single(Pair header) {
        return MapsKt.mapOf(header);
    }

    /** In the order given; a later pair replaces an earlier one with the same name. */
    public static final Map of(Pair... headers) {
        return MapsKt.mapOf(headers);
    }

    /** The entries of a, then those of b, b's values winning. */
    public static final Map plus(Map a, Map b) {
        return MapsKt.plus(a, b);
    }
}
