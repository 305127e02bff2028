package collections;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/** A read-only map with no entries (no headers). */
public final class EmptyMaps extends AbstractMap<String, String> {
    public static final EmptyMaps INSTANCE = new EmptyMaps();

    private EmptyMaps() {
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        return Collections.emptySet();
    }
}
