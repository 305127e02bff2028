// Stand-in for the system's side of the screens the app opens, as on a device whose user agrees: a permission
// dialog is allowed, the screen-capture consent is given (with the screen's projection, StandInDevices), the document
// and photo pickers return the files that the page stand-in's last PICK line named (none named: the person backs
// out), the camera takes the picture such a line names, Settings is opened and left, and a service the app starts is
// created and started. The page stand-in runs it on the UI thread whenever it waits. Robolectric records these
// requests and answers none itself. It sets up each new device: its cameras and microphone (StandInDevices), the
// document provider and the media store (StandInMediaStore).
package com.lorronia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

public final class StandInSystem {
    static final String DOCUMENTS = "com.android.externalstorage.documents";
    /** the files the next picker returns, or the camera's picture (the first) */
    public static volatile List<File> picks = new ArrayList<>();
    /** whether the person allows what a dialog asks; only tests say no */
    public static volatile boolean allows = true;
    /** the last screen the app opened for a result */
    public static volatile Intent lastRequest;
    static ShadowActivity.PermissionsRequest answered;
    static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    static int startId;

    /** A new device: its cameras and microphone, the document provider and the media store, nobody's answers yet. */
    static void install(Application app) {
        picks = new ArrayList<>();
        allows = true;
        lastRequest = null;
        services.clear();
        StandInDevices.install(app);
        Robolectric.setupContentProvider(Documents.class, DOCUMENTS);
        Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Answers what the app asked of the system since the last call. */
    public static void answer(MainActivity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest dialog = shadow.getLastRequestedPermission();
        if (dialog != null && dialog != answered) {
            answered = dialog;
            if (allows) shadowOf(activity.getApplication()).grantPermissions(dialog.requestedPermissions);
            int[] results = new int[dialog.requestedPermissions.length];
            Arrays.fill(results, allows ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(dialog.requestCode, dialog.requestedPermissions, results);
        }
        Intent consent = ((MediaProjectionManager) activity.getSystemService(Activity.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null; ) {
            Intent request = lastRequest = next.intent;
            String action = String.valueOf(request.getAction());
            Intent data = null;
            if (action.equals(Intent.ACTION_OPEN_DOCUMENT) || action.equals(MediaStore.ACTION_PICK_IMAGES)) {
                List<File> files = picks;
                picks = new ArrayList<>();
                if (!files.isEmpty()) {
                    data = new Intent().setData(uri(files.get(0)));
                    ClipData clip = new ClipData("picked", new String[]{"*/*"}, new ClipData.Item(uri(files.get(0))));
                    for (File f : files.subList(1, files.size())) clip.addItem(new ClipData.Item(uri(f)));
                    data.setClipData(clip);
                }
            } else if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE) && !picks.isEmpty()) {
                File picture = picks.get(0);
                picks = new ArrayList<>();
                // a picture that can't be read: the camera returns nothing
                if (picture.isFile()) {
                    try (OutputStream out = activity.getContentResolver().openOutputStream(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
                        out.write(Files.readAllBytes(picture.toPath()));
                    }
                    data = new Intent();
                }
            } else if (consent.getComponent() != null && consent.getComponent().equals(request.getComponent()) && allows) {
                Bundle token = new Bundle();
                token.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new StandInDevices.Projection());
                data = new Intent().putExtras(token);
            }
            shadow.receiveResult(request, data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        }
        for (Intent start; (start = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            String name = start.getComponent().getClassName();
            ServiceController<? extends Service> running = services.get(name);
            if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
                if (running != null) running.destroy();
                running = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), start).create();
                services.put(name, running);
            }
            running.withIntent(start).startCommand(0, ++startId);
        }
    }

    static Uri uri(File file) {
        return new Uri.Builder().scheme("content").authority(DOCUMENTS).appendPath("document").appendPath(file.getAbsolutePath()).build();
    }

    /** The system's document provider, over this machine's files: name, size, type and bytes. */
    public static class Documents extends ContentProvider {
        static File file(Uri uri) {
            return new File(uri.getLastPathSegment());
        }

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file(uri).getName(), file(uri).length()});
            return cursor;
        }

        /** The type its name tells, else the one its first bytes tell. */
        @Override public String getType(Uri uri) {
            String type = URLConnection.guessContentTypeFromName(file(uri).getName());
            try (InputStream in = new BufferedInputStream(new FileInputStream(file(uri)))) {
                return type != null ? type : URLConnection.guessContentTypeFromStream(in);
            } catch (IOException e) {
                return null;
            }
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
