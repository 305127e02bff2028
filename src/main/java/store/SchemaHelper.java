package store;

import android.database.sqlite.SQLiteDatabase;

/** datatransport's SchemaManager: opens the event database. */
public interface SchemaHelper {
    SQLiteDatabase getWritableDatabase();
}
