/*
 * Holds a wall clock, an uptime clock, the store configuration and a schema helper. It hands out
 * the writable database from that helper, and mapCursor applies a mapping to a cursor and then
 * closes it.
 */
package store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.datatransport.runtime.time.Clock;

import java.util.function.Function;

/** datatransport's SQLiteEventStore: the event database with its clocks and configuration. */
public class EventStore {
    public final Clock clock;
    public final Clock uptimeClock;
    public final StoreConfig config;
    public final SchemaHelper schema;

    public EventStore(Clock clock, Clock uptimeClock, StoreConfig config, SchemaHelper schema) {
        this.clock = clock;
        this.uptimeClock = uptimeClock;
        this.config = config;
        this.schema = schema;
    }

    public SQLiteDatabase getDatabase() {
        return schema.getWritableDatabase();
    }

    /** Maps the cursor and closes it. */
    public static Object mapCursor(Cursor cursor, Function<Cursor, Object> mapper) {
        // The finally block closes the cursor even when the mapper throws, so the cursor is
        // released on every path.
        try {
            return mapper.apply(cursor);
        } finally {
            cursor.close();
        }
    }
}
