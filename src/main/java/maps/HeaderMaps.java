package maps;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import pairs.Header;

/** Read-only header maps built from name/value pairs (kotlin.collections.MapsKt). */
public abstract class HeaderMaps {
    public static final Map single(Header header) {
        return MapsKt.mapOf(new Pair(header.first, header.second));
    }

    /** In the order given; a later pair replaces an earlier one with the same name. */
    public static final Map of(Header... headers) {
        Pair[] pairs = new Pair[headers.length];
        for (int i = 0; i < headers.length; i++) {
            pairs[i] = new Pair(headers[i].first, headers[i].second);
        }
        return MapsKt.mapOf(pairs);
    }

    /** The entries of a, then those of b, b's values winning. */
    public static final Map plus(Map a, Map b) {
        return MapsKt.plus(a, b);
    }
}
