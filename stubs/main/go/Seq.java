// Stand-in for the gomobile runtime (golang.org/x/mobile/bind/java go.Seq) that the Go bindings load; libgojni.so is not here.
package go;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the table of Go references held by Java proxies: each refnum with its proxy and the number
 * of references handed out for it.
 */
public final class Seq {
    private static final Map<Integer, Proxy> proxies = new HashMap<>();
    private static final Map<Integer, Integer> counts = new HashMap<>();

    private Seq() {}

    /** Forces the class to load; the real runtime loads libgojni.so here. */
    public static void touch() {}

    /** A proxy now wraps the Go value refnum. */
    public static synchronized void trackGoRef(int refnum, Proxy obj) {
        proxies.put(refnum, obj);
        counts.merge(refnum, 1, Integer::sum);
    }

    /** One more reference to refnum is handed to Go. */
    public static synchronized void incGoRef(int refnum, Proxy obj) {
        proxies.putIfAbsent(refnum, obj);
        counts.merge(refnum, 1, Integer::sum);
    }

    /** A Java object that stands for a Go value. */
    public interface Proxy {
        int incRefnum();
    }
}
