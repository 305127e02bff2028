/*
 * Walks a cursor over stored event rows and turns each row into an event with its payload and an
 * optional code. Each event is appended to the caller's list, tagged with its row id and the given
 * transport context. The filled list is the result, since apply itself returns null.
 */
package events;

import android.database.Cursor;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.runtime.EncodedPayload;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

import eventstore.EventStore;
import eventstore.StoredEvent;
import mapping.EventDatabaseMapper;

import java.util.ArrayList;

/**
 * Reads event rows (_id, transport_name, timestamp_ms, uptime_ms, payload_encoding, payload, code)
 * into StoredEvents of the given context.
 */
public final class EventCursorCallback implements EventDatabaseMapper {

    public final EventStore store;
    public final ArrayList events;
    public final TransportContext context;

    public EventCursorCallback(EventStore store, ArrayList events, TransportContext context) {
        this.store = store;
        this.events = events;
        this.context = context;
    }

    @Override
    public Object apply(Object input) {
        Cursor cursor = (Cursor) input;
        // Reads from the cursor's current position onward, so rows the cursor has already passed
        // are not read.
        while (cursor.moveToNext()) {
            // When column 4, the payload encoding, is null, the store's default schema is used.
            Encoding encoding = cursor.isNull(4) ? EventStore.defaultSchema : Encoding.of(cursor.getString(4));
            EventInternal.Builder builder = EventInternal.builder().setTransportName(cursor.getString(1))
                    .setEventMillis(cursor.getLong(2)).setUptimeMillis(cursor.getLong(3))
                    .setEncodedPayload(new EncodedPayload(encoding, cursor.getBlob(5)));
            // Column 6 holds the code; when it is null, the code is left unset rather than read as
            // a number.
            if (!cursor.isNull(6)) {
                builder.setCode(cursor.getInt(6));
            }
            this.events.add(new StoredEvent(cursor.getLong(0), this.context, builder.build()));
        }
        return null;
    }
}
