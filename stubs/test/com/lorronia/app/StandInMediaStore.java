// Stand-in for the system's media store (MediaStore, the content provider "media"): the shared collections of
// pictures, videos and downloads. An insert makes a row with its name, type, folder (relative_path) and
// pending flag and gives its address; the bytes written and read through that address are a file in that folder
// of the shared storage, as on a device (a name already taken there gets " (1)" and on); an update changes the row's
// columns (is_pending), a delete drops the row and its file, a query gives the rows of an address with their
// columns. The rows live as long as the app runs.
package com.lorronia.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInMediaStore extends ContentProvider {
    static final String[] COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA};
    /** a collection's folder, for a row that names none */
    static final Map<String, String> FOLDERS = Map.of("images", Environment.DIRECTORY_PICTURES, "video", Environment.DIRECTORY_MOVIES,
            "downloads", Environment.DIRECTORY_DOWNLOADS);
    /** the rows by id, each with its collection (images, video, downloads) under "collection" */
    final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    long last;

    @Override public boolean onCreate() { return true; }

    /** content://media/VOLUME/COLLECTION[/media][/ID]: the collection's name */
    static String collection(Uri uri) {
        String name = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
        if (!FOLDERS.containsKey(name)) throw new IllegalArgumentException("no media collection at " + uri);
        return name;
    }

    /** The rows the address names: its one row, or all of its collection. */
    List<ContentValues> rows(Uri uri) {
        String collection = collection(uri);
        List<ContentValues> found = new ArrayList<>();
        boolean one = uri.getLastPathSegment().matches("\\d+");
        for (ContentValues row : rows.values()) {
            if (row.getAsString("collection").equals(collection) && (!one || row.getAsLong(MediaStore.MediaColumns._ID) == ContentUris.parseId(uri))) found.add(row);
        }
        return found;
    }

    static File file(ContentValues row) {
        return new File(new File(Environment.getExternalStorageDirectory(), row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String collection = collection(uri), name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (name == null || name.isEmpty() || uri.getLastPathSegment().matches("\\d+")) throw new IllegalArgumentException("a new row needs its name and its collection");
        String folder = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, (folder == null ? FOLDERS.get(collection) : folder).replaceAll("/*$", "/"));
        String ext = MimeTypeMap.getFileExtensionFromUrl(name);
        if (row.getAsString(MediaStore.MediaColumns.MIME_TYPE) == null) {
            row.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
        }
        String stem = ext.isEmpty() ? name : name.substring(0, name.length() - ext.length() - 1);
        for (int n = 1; file(row).exists(); n++) row.put(MediaStore.MediaColumns.DISPLAY_NAME, stem + " (" + n + ")" + (ext.isEmpty() ? "" : "." + ext));
        row.put(MediaStore.MediaColumns._ID, ++last);
        row.put("collection", collection);
        row.put(MediaStore.MediaColumns.DATA, file(row).getPath());
        file(row).getParentFile().mkdirs();
        try {
            file(row).createNewFile();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        rows.put(last, row);
        return ContentUris.withAppendedId(uri, last);
    }

    @Override public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        if (selection != null) throw new UnsupportedOperationException("rows are changed by their address here");
        for (ContentValues row : rows(uri)) {
            File before = file(row);
            row.putAll(values);
            if (!file(row).equals(before)) {
                file(row).getParentFile().mkdirs();
                before.renameTo(file(row));
                row.put(MediaStore.MediaColumns.DATA, file(row).getPath());
            }
        }
        return rows(uri).size();
    }

    @Override public synchronized int delete(Uri uri, String selection, String[] args) {
        if (selection != null) throw new UnsupportedOperationException("rows are deleted by their address here");
        List<ContentValues> gone = rows(uri);
        for (ContentValues row : gone) {
            rows.remove(row.getAsLong(MediaStore.MediaColumns._ID));
            file(row).delete();
        }
        return gone.size();
    }

    @Override public synchronized Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
        if (selection != null) throw new UnsupportedOperationException("rows are found by their address here");
        MatrixCursor cursor = new MatrixCursor(columns == null ? COLUMNS : columns);
        for (ContentValues row : rows(uri)) {
            row.put(MediaStore.MediaColumns.SIZE, file(row).length());
            MatrixCursor.RowBuilder out = cursor.newRow();
            for (String column : cursor.getColumnNames()) out.add(row.get(column));
        }
        return cursor;
    }

    @Override public synchronized String getType(Uri uri) {
        List<ContentValues> found = rows(uri);
        return found.size() == 1 ? found.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<ContentValues> found;
        synchronized (this) {
            found = uri.getLastPathSegment().matches("\\d+") ? rows(uri) : List.of();
        }
        if (found.isEmpty()) throw new FileNotFoundException("no media row at " + uri);
        return ParcelFileDescriptor.open(file(found.get(0)), ParcelFileDescriptor.parseMode(mode));
    }
}
