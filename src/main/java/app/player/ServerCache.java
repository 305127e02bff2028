package app.player;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** The direct server base (https://d1dir) of each archive.org item, resolved once per process. */
public final class ServerCache {
    public static final ConcurrentMap<String, String> servers = new ConcurrentHashMap<>();

    private ServerCache() {
    }
}
