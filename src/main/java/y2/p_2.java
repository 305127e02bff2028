package y2;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/** The read-only empty map (kotlin.collections.EmptyMap); g is its one instance. */
public final class p_2 extends AbstractMap<Object, Object> {
    public static final p_2 g = new p_2();

    @Override
    public Set<Entry<Object, Object>> entrySet() {
        return Collections.emptySet();
    }
}
