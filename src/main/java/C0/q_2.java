package C0;

import java.util.HashMap;
import java.util.Map;

/** A media3 map builder (its two arguments go unused). */
public final class q_2 {
    private final HashMap map = new HashMap();

    public q_2(int expectedSize, boolean unused) {
    }

    public void h(Object key, Object value) {
        map.put(key, value);
    }

    public Map c() {
        return new HashMap(map);
    }
}
