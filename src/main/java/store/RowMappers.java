/*
 * Holds a cursor mapper that turns transport_contexts rows into a list of TransportContext
 * objects, rebuilding the backend name, the priority and the extras.
 */
package store;

import android.database.Cursor;
import android.util.Base64;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.util.PriorityMapping;

import java.util.ArrayList;
import java.util.function.Function;

/** SQLiteEventStore's row mappers. */
public final class RowMappers {
    /**
     * The private constructor keeps this a holder of static mappers only.
     */
    private RowMappers() {
    }

    /** Rows of (_id, backend_name, priority, extras) into TransportContexts. */
    public static final Function<Cursor, Object> TRANSPORT_CONTEXTS = cursor -> {
        ArrayList<TransportContext> contexts = new ArrayList<>();
        // Consumes every remaining row; an empty cursor yields an empty list, not null.
        while (cursor.moveToNext()) {
            // Column 3 holds the extras as Base64 text; a null column stays null rather than
            // becoming an empty array.
            String extras = cursor.getString(3);
            contexts.add(TransportContext.builder().setBackendName(cursor.getString(1))
                    .setPriority(PriorityMapping.valueOf(cursor.getInt(2)))
                    .setExtras(extras == null ? null : Base64.decode(extras, Base64.DEFAULT)).build());
        }
        return contexts;
    };
}
