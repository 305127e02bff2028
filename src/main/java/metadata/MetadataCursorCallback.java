/*
 * Groups metadata rows from a cursor into the caller's map, keyed by event id, with one set of
 * name/value pairs per event.
 */
package metadata;

import android.database.Cursor;

import eventstore.EventMetadata;
import mapping.EventDatabaseMapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/** Reads metadata rows (event_id, name, value) into a set per event id. */
public final class MetadataCursorCallback implements EventDatabaseMapper {

    public final HashMap byEvent;

    public MetadataCursorCallback(HashMap byEvent) {
        this.byEvent = byEvent;
    }

    @Override
    public Object apply(Object input) {
        Cursor cursor = (Cursor) input;
        // Reads every remaining row; the columns must come in the order event_id, name, value.
        while (cursor.moveToNext()) {
            Long eventId = cursor.getLong(0);
            Set set = (Set) this.byEvent.get(eventId);
            // The first row for an id creates its set, and later rows with that id add to the same
            // set.
            if (set == null) {
                set = new HashSet();
                this.byEvent.put(eventId, set);
            }
            set.add(new EventMetadata(cursor.getString(1), cursor.getString(2)));
        }
        // The results live in byEvent, so the return value is always null.
        return null;
    }
}
