package eventstore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.util.PriorityMapping;

import mapping.EventDatabaseMapper;

/**
 * The SQLite store of transport events: the database, the batch size and the query helpers.
 */
public final class EventStore {

    /** Encoding of a payload stored without one. */
    public static final Encoding defaultSchema = Encoding.of("proto");

    public final SQLiteOpenHelper helper;
    public final Config config;

    public EventStore(SQLiteOpenHelper helper, Config config) {
        this.helper = helper;
        this.config = config;
    }

    public static final class Config {
        public final int loadBatchSize;

        public Config(int loadBatchSize) {
            this.loadBatchSize = loadBatchSize;
        }
    }

    /** Row id of the context's transport_contexts entry, or null when there is none. */
    public static Long getContextId(SQLiteDatabase db, TransportContext context) {
        byte[] extras = context.getExtras();
        String priority = String.valueOf(PriorityMapping.toInt(context.getPriority()));
        String selection = "backend_name = ? and priority = ? and extras " + (extras == null ? "is null" : "= ?");
        String[] args = extras == null ? new String[]{context.getBackendName(), priority}
                : new String[]{context.getBackendName(), priority, Base64.encodeToString(extras, Base64.DEFAULT)};
        Cursor cursor = db.query("transport_contexts", new String[]{"_id"}, selection, args, null, null, null);
        return (Long) withCursor(cursor, c -> ((Cursor) c).moveToNext() ? ((Cursor) c).getLong(0) : null);
    }

    /** Runs fn on the cursor and closes it. */
    public static Object withCursor(Cursor cursor, EventDatabaseMapper fn) {
        try {
            return fn.apply(cursor);
        } finally {
            cursor.close();
        }
    }

    /** Runs fn on the database in one transaction, committed when fn returns. */
    public Object inTransaction(EventDatabaseMapper fn) {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        db.beginTransaction();
        try {
            Object result = fn.apply(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }
}
