package y2;

import java.util.LinkedHashMap;
import java.util.Map;

import x2.a_2;

/** MapsKt.mapOf(vararg pairs): the pairs' keys in order, a later key replacing an earlier one. */
public final class r_2 {
    public static Map c(a_2[] pairs) {
        LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
        for (a_2 pair : pairs) {
            map.put(pair.g, pair.h);
        }
        return map;
    }
}
