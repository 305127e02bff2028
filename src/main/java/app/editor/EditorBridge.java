/*
 * Wraps several unrelated helpers in one class whose instances each take a single role, chosen by
 * the constructor and recorded in kind. The role's collaborators live in the untyped fields
 * primary and secondary, and every instance method casts them to the types its role needs, so it
 * must only be called on an instance built for that role. The roles shown are: JSON project
 * normalisation and saving, a recent-files list kept in SharedPreferences, photo import and export
 * that return HttpResponse objects, a MediaCodec adapter tied to a loudness session, an
 * event-store query that attaches metadata, listener maps notified with a Status, transport
 * backend lookup from manifest metadata, and lazy loading of an extension constructor. The static
 * project helpers need no instance.
 */
package app.editor;

import app.compat.CloseUtils;
import app.compat.DateFormatUtil;
import app.compat.MathUtils;
import app.compat.MediaUtils;
import app.compat.QueryParams;
import app.compat.Registrar;
import app.compat.StreamUtils;

import app.tasks.AndroidVersion;
import app.tasks.Checks;

import loudness.LoudnessSession;

import C1.BackgroundExecutor;

import storage.AppPaths;

import E.DispatchRunnable;

import app.io.FileUtils;

import tables.FlatBufferTable;

import kotlin.jvm.functions.Function0;

import actions.ActionQueue;

import tagging.TagOptions;

import kotlin.Function;
import kotlin.jvm.internal.Intrinsics;

import sinks.TagSink;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import app.regex.IntParser;
import app.regex.StringUtils;
import app.regex.StringUtils2;

import androidx.media3.decoder.CryptoInfo;

import U1.MessageTask;

import holders.ContextHolder;

import app.upload.core.ServiceAdapter;

import app.api.SortComparator;

import javax.inject.Provider;

import app.cutout.Stamp;

import app.export.HttpResponse;

import app.feature.StatusException;

import extensions.ConstructorSupplier;

import render.FrameRenderedListener;

import events.EventCursorCallback;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

import metadata.MetadataCursorCallback;

import datasource.DataSourceConfig;
import datasource.DataSourceFactory;

import androidx.media3.extractor.Extractor;

import mapping.EventDatabaseMapper;

import stores.EventStoreHolder;

import eventstore.EventMetadata;
import eventstore.EventStore;
import eventstore.EventStoreCallback;
import eventstore.StoredEvent;

import platform.PlatformConfig;


import kotlin.Result.Failure;

import y.TypefaceResult;

import app.collections.ArrayUtil;
import app.collections.CollectionUtils;
import collections.EmptyMaps;

import com.google.android.datatransport.cct.CctBackendFactory;
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery;
import com.google.android.gms.common.api.Status;
import com.lorronia.app.MainActivity;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.media.LoudnessCodecController;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Selection;
import android.util.Base64;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements five interfaces, but each instance serves only the methods of its own role. For
 * example, the MediaCodec methods cast primary to MediaCodec and throw ClassCastException on any
 * other kind.
 */
public final class EditorBridge implements CodecAdapter, EventDatabaseMapper, Provider, EventStoreCallback, OnCompleteListener {
    // Selects which of the roles below this instance plays.
    public final int kind;
    /**
     * First collaborator of the role. Examples: the MediaCodec for kind 0, the EventStore for kind
     * 11, AppPaths for the editor-path constructor, a synchronized weak map for kind 17, the name
     * list for kind 20.
     */
    public Object primary;
    /**
     * Second collaborator of the role. Examples: the LoudnessSession, the SharedPreferences or
     * Context, the EventSource, a lazily built backend map, or the AtomicBoolean used as a lock
     * and flag by createExtractor.
     */
    public Object secondary;

    /**
     * Stores the arguments in their given order. execute() uses this form to build a kind-11
     * instance whose apply() runs the event query with the store in primary and the source in
     * secondary.
     */
    public EditorBridge(Object primary, Object secondary, int kind, boolean placeholderFlag) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Kind 4 keeps the Context in primary and leaves secondary null. loadBackendFactory treats a
     * null secondary as "map not built yet".
     */
    public EditorBridge(Context context) {
        this.kind = 4;
        this.secondary = null;
        this.primary = context;
    }

    /**
     * Unlike the four-argument form, this one swaps the arguments: the first goes into secondary
     * and the second into primary. Callers must pass them in that crossed order.
     */
    public EditorBridge(Object secondary, Object primary, int kind) {
        this.kind = kind;
        this.secondary = secondary;
        this.primary = primary;
    }

    /**
     * Builds the collaborators that need no arguments. Kind 8 leaves both fields null. Kind 14
     * pairs a 512-byte initial buffer with a DataOutputStream over it, so writes through secondary
     * collect in primary. Kind 17 creates the two weak maps read by notifyResults. Any other kind
     * gets an ArrayList in primary and an AtomicInteger in secondary.
     */
    public EditorBridge(int kind) {
        this.kind = kind;
        switch (kind) {
            case 8:
                return;
            case 14: {
                ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
                this.primary = stream;
                this.secondary = new DataOutputStream(stream);
                return;
            }
            case 17:
                // Weak keys let an entry disappear once its key is no longer strongly reachable.
                // The synchronized wrappers are the monitors notifyResults locks while it copies
                // the maps.
                this.primary = Collections.synchronizedMap(new WeakHashMap());
                this.secondary = Collections.synchronizedMap(new WeakHashMap());
                return;
            case 21: {
                GoogleApiAvailabilityLight availability = GoogleApiAvailabilityLight.getInstance();
                this.primary = new SparseIntArray();
                this.secondary = availability;
                return;
            }
            default:
                this.primary = new ArrayList();
                new ArrayList();
                new HashMap();
                new androidx.fragment.app.d_2(this);
                this.secondary = new AtomicInteger();
                Collections.synchronizedMap(new HashMap());
                Collections.synchronizedMap(new HashMap());
                Collections.synchronizedMap(new HashMap());
                new CopyOnWriteArrayList();
                new CopyOnWriteArrayList();
                new ArrayDeque();
                new DispatchRunnable(4, this);
                return;
        }
    }

    /**
     * Kind 20: secondary holds the owner whose simple class name toString prints, and primary
     * collects the "name=value" strings added by appendParam.
     */
    public EditorBridge(Object owner) {
        this.kind = 20;
        this.secondary = owner;
        this.primary = new ArrayList();
    }

    /**
     * Kind 15 keeps the namespace in secondary and the factory in primary.
     */
    public EditorBridge(String namespace, TagSink factory, TagOptions logger) {
        this.kind = 15;
        this.secondary = namespace;
        this.primary = factory;
    }

    /**
     * Kind 23 rejects an empty list before storing anything, so a stored list always has at least
     * one element.
     */
    public EditorBridge(ArrayList apis, Stamp listener) {
        this.kind = 23;
        Checks.checkArgument("APIs must not be empty.", !apis.isEmpty());
        this.primary = apis;
        this.secondary = listener;
    }

    /**
     * Kind 19 accepts tags of at most 23 characters. A 24-character tag throws
     * IllegalArgumentException whose message names the tag and the limit.
     */
    public EditorBridge(String tag) {
        this.kind = 19;
        int length = tag.length();
        Object[] formatArgs = {tag, 23};
        if (length > 23) {
            throw new IllegalArgumentException(String.format("tag \"%s\" is longer than the %d character maximum", formatArgs));
        }
        this.primary = tag;
        this.secondary = null;
    }

    /**
     * The section number becomes kind. Section 13 keeps the recent-files preferences in secondary,
     * which addRecentFile, loadRecentFiles and getRecentState read. Any other section keeps the
     * application Context, which addToGallery needs. Both forms keep AppPaths in primary for the
     * photos and projects directories.
     */
    public EditorBridge(MainActivity activity, AppPaths appPaths, int section) {
        this.kind = section;
        switch (section) {
            case 13:
                this.primary = appPaths;
                this.secondary = activity.getApplicationContext().getSharedPreferences("com.lorronia.app.editor.recent", Context.MODE_PRIVATE);
                return;
            default:
                this.primary = appPaths;
                this.secondary = activity.getApplicationContext();
                return;
        }
    }

    /**
     * Kind 6: the flag starts false and createExtractor sets it after a ClassNotFoundException,
     * after which no more loads are attempted.
     */
    public EditorBridge(ConstructorSupplier mapper) {
        this.kind = 6;
        this.primary = mapper;
        this.secondary = new AtomicBoolean(false);
    }

    /**
     * Kind 2: secondary holds the glyph checker that hasEmojiGlyph casts and uses.
     */
    public EditorBridge(ActionQueue manager, PlatformConfig config, androidx.emoji2.text.PaintGlyphChecker compat) {
        this.kind = 2;
        this.primary = manager;
        this.secondary = compat;
    }

    /**
     * Kind 0. From API 35 on, when a session is given, the codec is registered with the session's
     * LoudnessCodecController. It is then recorded in the session's codec set if there is no
     * controller or addMediaCodec succeeded. checkState fails when the codec was already in that
     * set. release() undoes this registration.
     */
    public EditorBridge(MediaCodec codec, LoudnessSession session) {
        this.kind = 0;
        this.primary = codec;
        this.secondary = session;
        if (AndroidVersion.sdkInt >= 35 && session != null) {
            LoudnessCodecController controller = (LoudnessCodecController) session.controller;
            if (controller == null || controller.addMediaCodec(codec)) {
                Checks.checkState(session.codecs.add(codec));
            }
        }
    }

    /**
     * Scans the "media" array in order and returns the first object whose "id" string equals id.
     * Non-object entries are skipped. Returns null when the array is missing or nothing matches.
     */
    public static JSONObject findMediaItem(JSONObject project, String id) {
        JSONArray items = project.optJSONArray("media");
        if (items == null) {
            return null;
        }
        int length = items.length();
        for (int i = 0; i < length; i++) {
            JSONObject opt = items.optJSONObject(i);
            if (opt != null && Intrinsics.areEqual(opt.optString("id"), id)) {
                return opt;
            }
        }
        return null;
    }

    // Fills in missing project defaults and sorts the clips of every track.
    public static void normalizeProject(JSONObject root) throws JSONException {
        // optString yields an empty string both when "format" is absent and when it is empty, so
        // both cases get the default.
        String optString = root.optString("format");
        Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
        if (optString.length() == 0) {
            root.put("format", "tffproj");
        }
        // A missing version and an explicit 0 both become 1. Any other value, including a negative
        // one, is kept.
        if (root.optInt("version", 0) == 0) {
            root.put("version", 1);
        }
        // A created settings object is attached to root first, so the defaults written below
        // become part of the project.
        JSONObject settings = root.optJSONObject("settings");
        if (settings == null) {
            settings = new JSONObject();
            root.put("settings", settings);
        }
        // optInt returns 0 for a missing or non-numeric value, so each of these gets the default.
        // Negative sizes pass through unchanged.
        if (settings.optInt("width", 0) == 0) {
            settings.put("width", 1920);
        }
        if (settings.optInt("height", 0) == 0) {
            settings.put("height", 1080);
        }
        // fps is compared as a double, so a fractional rate such as 29.97 is kept, and only 0, a
        // missing value or a non-numeric value becomes 30.
        if (settings.optDouble("fps", 0.0d) == 0.0d) {
            settings.put("fps", 30);
        }
        if (settings.optInt("sampleRate", 0) == 0) {
            settings.put("sampleRate", 48000);
        }
        String optString2 = settings.optString("background");
        Intrinsics.checkNotNullExpressionValue(optString2, "optString(...)");
        if (optString2.length() == 0) {
            settings.put("background", "#000000");
        }
        // Tracks that are not JSON objects are left in place but skipped by the loop below.
        JSONArray tracks = root.optJSONArray("tracks");
        if (tracks == null) {
            tracks = new JSONArray();
            root.put("tracks", tracks);
        }
        int length = tracks.length();
        for (int i = 0; i < length; i++) {
            JSONObject track = tracks.optJSONObject(i);
            if (track != null) {
                String optString3 = track.optString("kind");
                Intrinsics.checkNotNullExpressionValue(optString3, "optString(...)");
                if (optString3.length() == 0) {
                    track.put("kind", "video");
                }
                // A track without "clips" gets an empty array, so later passes can rely on every
                // object track having one.
                JSONArray clips = track.optJSONArray("clips");
                if (clips == null) {
                    clips = new JSONArray();
                    track.put("clips", clips);
                }
                // Only object clips are copied into this list. The rebuilt array written below
                // therefore drops any non-object entries.
                ArrayList arrayList = new ArrayList(clips.length());
                int length2 = clips.length();
                for (int i2 = 0; i2 < length2; i2++) {
                    JSONObject clip = clips.optJSONObject(i2);
                    if (clip != null) {
                        String optString4 = clip.optString("type");
                        Intrinsics.checkNotNullExpressionValue(optString4, "optString(...)");
                        if (optString4.length() == 0) {
                            clip.put("type", "media");
                        }
                        // A speed of 0 or a missing speed becomes 1. Negative speeds are kept.
                        if (clip.optDouble("speed", 0.0d) == 0.0d) {
                            clip.put("speed", 1);
                        }
                        JSONObject optJSONObject = clip.optJSONObject("effects");
                        if (optJSONObject == null) {
                            optJSONObject = new JSONObject();
                            clip.put("effects", optJSONObject);
                        }
                        // Each of the five effect factors becomes 1 when it is missing,
                        // non-numeric or exactly 0. Any other value, negative ones included, is
                        // kept.
                        for (String str : (List<String>) ArrayUtil.asList(new String[]{"contrast", "saturation", "opacity", "scale", "volume"})) {
                            if (optJSONObject.optDouble(str, 0.0d) == 0.0d) {
                                optJSONObject.put(str, 1);
                            }
                        }
                        // Negative start and duration values are clamped to 0 before sorting and
                        // before the length is computed. For example, start -2 becomes 0.
                        if (clip.optDouble("duration", 0.0d) < 0.0d) {
                            clip.put("duration", 0);
                        }
                        if (clip.optDouble("start", 0.0d) < 0.0d) {
                            clip.put("start", 0);
                        }
                        arrayList.add(clip);
                    }
                }
                // The clip order comes entirely from SortComparator(2). The sorted list then
                // replaces the track's clips array.
                List sorted = CollectionUtils.sortedWith(arrayList, new SortComparator(2));
                JSONArray jSONArray = new JSONArray();
                for (JSONObject sortedClip : (List<JSONObject>) sorted) {
                    jSONArray.put(sortedClip);
                }
                track.put("clips", jSONArray);
            }
        }
        // Runs after clamping, so negative starts cannot shorten the result. With no positive
        // duration set, the duration becomes at least 30: clips ending at 12.5 give 30, clips
        // ending at 45 give 45. A set duration of 20 with content ending at 45 is raised to 45,
        // and a set duration longer than the content is kept.
        double projectDuration = projectDuration(root);
        double optDouble = settings.optDouble("duration", 0.0d);
        if (optDouble <= 0.0d) {
            settings.put("duration", Math.max(30.0d, projectDuration));
        } else if (projectDuration > optDouble) {
            settings.put("duration", projectDuration);
        }
    }

    // Returns name.ext, or name-2.ext, name-3.ext, ... if taken (gives up after 999).
    public static File uniqueFile(File dir, String name, String ext) {
        // Tries name.ext first, then name-2.ext up to name-999.ext. For example, with clip.png and
        // clip-2.png present it returns clip-3.png. When every candidate exists, the loop stops at
        // 1000 and returns name-999.ext.
        File file = new File(dir, Registrar.concat(name, ".", ext));
        int i = 2;
        while (file.exists() && i < 1000) {
            file = new File(dir, name + "-" + i + "." + ext);
            i++;
        }
        return file;
    }

    /**
     * Normalises the caller's object in place and stamps "modified" and "path" before writing. The
     * caller's JSONObject therefore reflects what was saved. The output is JSON indented by two
     * spaces.
     */
    public static void saveProject(JSONObject project, String path) throws IOException, JSONException {
        Intrinsics.checkNotNullParameter(path, "path");
        normalizeProject(project);
        project.put("modified", DateFormatUtil.format(new Date()));
        project.put("path", path);
        File file = new File(path);
        File parentFile = file.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        // The text goes to a sibling ".tmp" file first, so the target is replaced in one rename
        // when the file system allows it.
        File file2 = new File(path + ".tmp");
        String jSONObject = project.toString(2);
        Intrinsics.checkNotNullExpressionValue(jSONObject, "toString(...)");
        FileUtils.writeText(file2, jSONObject);
        // When the rename fails, the temporary file is copied over the target and then deleted. A
        // failure in copyTo throws and leaves the temporary file behind.
        if (!file2.renameTo(file)) {
            FileUtils.copyTo(file2, file);
            file2.delete();
        }
    }

    /**
     * Returns the latest clip end, start plus duration, across visible tracks. Clips at (0, 5) and
     * (3, 4) give 7. Returns 0 when there are no tracks or no clips.
     */
    public static double projectDuration(JSONObject root) {
        double d = 0.0d;
        JSONArray tracks = root.optJSONArray("tracks");
        if (tracks == null) {
            return 0.0d;
        }
        int length = tracks.length();
        for (int i = 0; i < length; i++) {
            JSONObject track = tracks.optJSONObject(i);
            // Tracks whose "hidden" flag is true do not count toward the length. An absent flag
            // reads as false.
            if (track != null && !track.optBoolean("hidden")) {
                JSONArray clips = track.optJSONArray("clips");
                if (clips != null) {
                    int length2 = clips.length();
                    for (int i2 = 0; i2 < length2; i2++) {
                        JSONObject clip = clips.optJSONObject(i2);
                        if (clip != null) {
                            double optDouble = clip.optDouble("start", 0.0d);
                            // Values are not clamped here. normalizeProject clamps negatives
                            // before it calls this method.
                            double optDouble2 = clip.optDouble("duration", 0.0d) + optDouble;
                            if (optDouble2 > d) {
                                d = optDouble2;
                            }
                        }
                    }
                }
            }
        }
        return d;
    }

    /**
     * Deletes a whole EmojiSpan in one key press and returns true so the caller can
     * consume the event. Only a plain key with no meta modifiers and a collapsed cursor is
     * handled. Any other case returns false and leaves the text unchanged.
     */
    public static boolean deleteEmojiSpan(Editable editable, KeyEvent keyEvent, boolean forwardDelete) {
        if (KeyEvent.metaStateHasNoModifiers(keyEvent.getMetaState())) {
            int selectionStart = Selection.getSelectionStart(editable);
            int selectionEnd = Selection.getSelectionEnd(editable);
            // -1 means the editable has no selection. Unequal ends mean a range is selected, which
            // this method leaves to normal deletion.
            if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
                androidx.emoji2.text.EmojiSpan[] spans = (androidx.emoji2.text.EmojiSpan[]) editable.getSpans(selectionStart, selectionEnd, androidx.emoji2.text.EmojiSpan.class);
                if (spans != null && spans.length > 0) {
                    for (androidx.emoji2.text.EmojiSpan span : spans) {
                        int spanStart = editable.getSpanStart(span);
                        int spanEnd = editable.getSpanEnd(span);
                        // Backspace removes a span that ends at the cursor, forward delete removes
                        // one that starts there, and either key removes a span that contains the
                        // cursor strictly inside. For a span at 4..6, backspace with the cursor at
                        // 6 deletes characters 4 to 5.
                        if ((forwardDelete && spanStart == selectionStart) || (!forwardDelete && spanEnd == selectionStart) || (selectionStart > spanStart && selectionStart < spanEnd)) {
                            editable.delete(spanStart, spanEnd);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // Copies the file into the shared Pictures collection (API 29+ only).
    public final boolean addToGallery(File file, String mime) {
        // The relative_path and is_pending columns used below exist in MediaStore from API 29 on,
        // so older devices get false without any insert.
        if (Build.VERSION.SDK_INT < 29) {
            return false;
        }
        // secondary must be a Context, which only the editor-path constructor with a section other
        // than 13 provides.
        ContentResolver contentResolver = ((Context) this.secondary).getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put("_display_name", file.getName());
        contentValues.put("mime_type", mime);
        contentValues.put("relative_path", Environment.DIRECTORY_PICTURES + "/Example Studio");
        // Marking the row pending keeps it hidden from other apps while the bytes are copied. The
        // flag is cleared only after both streams are closed.
        contentValues.put("is_pending", 1);
        // A null Uri means the insert did not create a row, so false is returned with nothing to
        // clean up.
        Uri uri = contentResolver.insert(MediaStore.Images.Media.getContentUri("external_primary"), contentValues);
        if (uri == null) {
            return false;
        }
        try {
            // Each stream is closed through closeFinally on both the success and failure paths. A
            // close failure on the error path is passed along with the original throwable.
            OutputStream openOutputStream = contentResolver.openOutputStream(uri);
            try {
                if (openOutputStream != null) {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    try {
                        StreamUtils.copy(fileInputStream, openOutputStream, 65536);
                        CloseUtils.closeFinally(fileInputStream, null);
                        CloseUtils.closeFinally(openOutputStream, null);
                        ContentValues contentValues2 = new ContentValues();
                        contentValues2.put("is_pending", 0);
                        contentResolver.update(uri, contentValues2, null, null);
                        return true;
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } catch (Throwable th2) {
                            CloseUtils.closeFinally(fileInputStream, th);
                            throw th2;
                        }
                    }
                }
                // A null output stream becomes an IOException, so it goes through the same cleanup
                // as a failed copy.
                throw new IOException("no stream");
            } catch (Throwable th3) {
                try {
                    throw th3;
                } catch (Throwable th4) {
                    CloseUtils.closeFinally(openOutputStream, th3);
                    throw th4;
                }
            }
        } catch (Exception unused) {
            // Any failure deletes the half-written row so no pending entry is left, and returns
            // false instead of throwing.
            contentResolver.delete(uri, null, null);
            return false;
        }
    }

    /**
     * Builds the new list with this path first, then the previously stored entries in loaded
     * order, skipping any with the same path. The list stops at 12 entries: with 12 stored
     * entries, the new one plus the first 11 others survive. The result replaces the "list" string
     * through an asynchronous apply().
     */
    public final void addRecentFile(String path) throws JSONException {
        JSONObject jSONObject = new JSONObject().put("path", path).put("name", new File(path).getName()).put("when", DateFormatUtil.format(new Date()));
        JSONArray put = new JSONArray().put(jSONObject);
        JSONArray recentFiles = loadRecentFiles();
        int length = recentFiles.length();
        for (int i = 0; i < length; i++) {
            JSONObject opt = recentFiles.optJSONObject(i);
            // Entries come from loadRecentFiles, so entries whose files are gone are dropped from
            // the stored list at this point as well.
            if (opt != null && !Intrinsics.areEqual(opt.optString("path"), path) && put.length() < 12) {
                put.put(opt);
            }
        }
        ((SharedPreferences) this.secondary).edit().putString("list", put.toString()).apply();
    }

    /**
     * Tests whether the Paint can draw the text from start to end and caches the answer in
     * metadata.c. The Paint is consulted only while c is 0; afterward c holds 2 for "has glyph" or
     * 1 for "no glyph", and the method returns c == 2.
     */
    public final boolean hasEmojiGlyph(CharSequence sequence, int start, int end, androidx.emoji2.text.k_2 metadata) {
        if (metadata.c == 0) {
            androidx.emoji2.text.PaintGlyphChecker glyphChecker = (androidx.emoji2.text.PaintGlyphChecker) this.secondary;
            FlatBufferTable table = metadata.c();
            int offset = table.fieldOffset(8);
            if (offset != 0) {
                table.buffer.getShort(offset + table.position);
            }
            glyphChecker.getClass();
            // A per-thread builder avoids an allocation on each check and keeps threads from
            // sharing it. setLength(0) removes text left over from the previous call.
            ThreadLocal threadLocal = androidx.emoji2.text.PaintGlyphChecker.stringBuilder;
            if (threadLocal.get() == null) {
                threadLocal.set(new StringBuilder());
            }
            StringBuilder sb = (StringBuilder) threadLocal.get();
            sb.setLength(0);
            while (start < end) {
                sb.append(sequence.charAt(start));
                start++;
            }
            Paint paint = glyphChecker.textPaint;
            String sb2 = sb.toString();
            boolean hasGlyph = paint.hasGlyph(sb2);
            metadata.c = hasGlyph ? 2 : 1;
        }
        return metadata.c == 2;
    }

    /**
     * Handles a JSON body holding a base64 image. It validates the mime type and the data, writes
     * a uniquely named file in the photos directory, and then publishes the file to the gallery.
     * It answers 400 for bad input, 500 when publishing fails, and 200 with ok, path and size on
     * success.
     */
    public final HttpResponse importPhotoDataUrl(JSONObject body) throws IOException, JSONException {
        String name = "";
        String rawMime;
        String mime;
        // A null body leaves mime empty, which fails the check below with 400.
        if (body != null && (rawMime = body.optString("mime")) != null) {
            mime = rawMime.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(mime, "toLowerCase(...)");
        } else {
            mime = "";
        }
        EmptyMaps emptyMap = EmptyMaps.INSTANCE;
        // Only the two mime types are accepted, compared after lowercasing, so "IMAGE/PNG" passes.
        if (!mime.equals("image/jpeg") && !mime.equals("image/png")) {
            String jSONObject = Registrar.jsonString("error", "mime must be image/jpeg or image/png", "toString(...)");
            return new HttpResponse(400, jSONObject, null, "application/json; charset=utf-8", emptyMap);
        }
        String optString;
        if (body == null || (optString = body.optString("data")) == null) {
            optString = "";
        }
        // A data URL keeps only the text after its first comma. For example,
        // "data:image/png;base64,AAAA" decodes "AAAA". Plain base64 is decoded as given.
        String encoded = StringUtils2.startsWith(optString, "data:") ? StringUtils.substringAfter(optString, ',', optString) : optString;
        Object o;
        try {
            // Malformed base64 throws. The throwable is wrapped in a Failure and then treated like
            // empty data, so the client gets the 400 "empty" reply instead of an exception.
            o = Base64.decode(encoded, Base64.DEFAULT);
        } catch (Throwable th) {
            o = new Failure(th);
        }
        byte[] data = (byte[]) (o instanceof Failure ? null : o);
        if (data == null || data.length == 0) {
            String jSONObject2 = Registrar.jsonString("error", "the picture was empty", "toString(...)");
            return new HttpResponse(400, jSONObject2, null, "application/json; charset=utf-8", emptyMap);
        }
        if (body != null) {
            String rawName = body.optString("name");
            if (rawName != null) {
                name = rawName;
            }
        }
        String sanitizeFileName = MediaUtils.sanitizeFileName(name);
        String stem = StringUtils.baseName(sanitizeFileName, sanitizeFileName);
        // An empty or "untitled" stem becomes "photo". The extension is chosen from the mime type,
        // not from the supplied name.
        if (stem.length() == 0 || stem.equals("untitled")) {
            stem = "photo";
        }
        File uniqueFile = uniqueFile(((AppPaths) this.primary).getPhotosDir(), stem, mime.equals("image/png") ? "png" : "jpg");
        FileUtils.writeBytes(uniqueFile, data);
        // The file is already in the photos directory at this point. A gallery failure, including
        // every device below API 29, returns 500 but leaves that file on disk.
        if (!addToGallery(uniqueFile, mime)) {
            String jSONObject3 = Registrar.jsonString("error", "The photo could not be added to the library.", "toString(...)");
            return new HttpResponse(500, jSONObject3, null, "application/json; charset=utf-8", emptyMap);
        }
        JSONObject put = new JSONObject().put("ok", true).put("path", uniqueFile.getAbsolutePath()).put("size", uniqueFile.length());
        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
        String jSONObject4 = put.toString();
        Intrinsics.checkNotNullExpressionValue(jSONObject4, "toString(...)");
        return new HttpResponse(200, jSONObject4, null, "application/json; charset=utf-8", emptyMap);
    }

    /**
     * The message code picks the task. Code 0 sends the message's result to the adapter in a
     * MessageTask, and any other code is passed to a DispatchRunnable. Both run on the executor
     * held in secondary.
     */
    public final void dispatchResult(TypefaceResult message) {
        int code = message.code;
        BackgroundExecutor executor = (BackgroundExecutor) this.secondary;
        ServiceAdapter adapter = (ServiceAdapter) this.primary;
        if (code == 0) {
            executor.execute(new MessageTask(adapter, message.typeface, 17));
        } else {
            executor.execute(new DispatchRunnable(adapter, code));
        }
    }

    /**
     * Needs the section-13 instance: primary supplies the projects directory and secondary the
     * preferences that loadRecentFiles reads.
     */
    public final JSONObject getRecentState() throws JSONException {
        JSONObject put = new JSONObject().put("recent", loadRecentFiles()).put("dir", ((AppPaths) this.primary).getProjectsDir().getPath());
        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
        return put;
    }

    /**
     * Reads the stored list, keeps only entries whose path is an existing file, orders them with
     * SortComparator(3), and returns them in a new array. The stored string is not rewritten here;
     * pruning is saved only by the next addRecentFile.
     */
    public final JSONArray loadRecentFiles() {
        Object o;
        try {
            o = new JSONArray(((SharedPreferences) this.secondary).getString("list", "[]"));
        } catch (Throwable th) {
            o = new Failure(th);
        }
        JSONArray jSONArray = new JSONArray();
        // A missing key reads as "[]". A stored string that does not parse becomes an empty array,
        // so callers always get an array.
        if (o instanceof Failure) {
            o = jSONArray;
        }
        JSONArray jSONArray2 = (JSONArray) o;
        ArrayList arrayList = new ArrayList();
        int length = jSONArray2.length();
        for (int i = 0; i < length; i++) {
            JSONObject opt = jSONArray2.optJSONObject(i);
            if (opt != null && new File(opt.optString("path")).isFile()) {
                arrayList.add(opt);
            }
        }
        // Sorting is skipped for zero or one entry, since there is nothing to order.
        if (arrayList.size() > 1) {
            CollectionUtils.sortWith(new SortComparator(3), arrayList);
        }
        JSONArray jSONArray3 = new JSONArray();
        for (JSONObject entry : (ArrayList<JSONObject>) arrayList) {
            jSONArray3.put(entry);
        }
        return jSONArray3;
    }

    /**
     * Fails the pending results in the first map and the listeners in the second map with the
     * given status. includeAll selects every entry; otherwise only entries whose Boolean value is
     * true are selected.
     */
    public final void notifyResults(boolean includeAll, Status status) {
        HashMap hashMap;
        HashMap hashMap2;
        // Each map is copied while holding its own monitor, so iteration runs on a snapshot
        // outside the lock. Listeners added or removed meanwhile do not disturb the loop.
        synchronized ((Map) this.primary) {
            hashMap = new HashMap((Map) this.primary);
        }
        synchronized ((Map) this.secondary) {
            hashMap2 = new HashMap((Map) this.secondary);
        }
        for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
            if (includeAll || ((Boolean) entry.getValue()).booleanValue()) {
                ((BasePendingResult) entry.getKey()).forceFailureUnlessReady(status);
            }
        }
        // Each selected listener gets a StatusException that wraps the status.
        for (Map.Entry entry2 : (Set<Map.Entry>) hashMap2.entrySet()) {
            if (includeAll || ((Boolean) entry2.getValue()).booleanValue()) {
                ((TaskCompletionSource) entry2.getKey()).setException(new StatusException(status));
            }
        }
    }

    /**
     * Runs inside the transaction opened by execute(). It loads at most loadBatchSize events for
     * the source's context, then fetches the metadata for all of them in one query and folds it
     * into the events. With no context row, no events are loaded.
     */
    @Override
    public final Object apply(Object connection) {
        SQLiteDatabase db = (SQLiteDatabase) connection;
        EventStore eventStore = (EventStore) this.primary;
        eventStore.getClass();
        ArrayList arrayList = new ArrayList();
        TransportContext eventSource = (TransportContext) this.secondary;
        Long contextId = EventStore.getContextId(db, eventSource);
        if (contextId != null) {
            String[] strArr = {"_id", "transport_name", "timestamp_ms", "uptime_ms", "payload_encoding", "payload", "code", "inline"};
            String[] strArr2 = {contextId.toString()};
            // The limit argument is the batch size as a string, which caps how many rows one call
            // returns.
            EventStore.withCursor(db.query("events", strArr, "context_id = ?", strArr2, null, null, null, String.valueOf(eventStore.config.loadBatchSize)), new EventCursorCallback(eventStore, arrayList, eventSource));
        }
        HashMap hashMap = new HashMap();
        // Builds the id list for one IN query. Event ids 5, 7 and 9 produce "event_id IN (5,7,9)".
        StringBuilder sb = new StringBuilder("event_id IN (");
        for (int i2 = 0; i2 < arrayList.size(); i2++) {
            sb.append(((StoredEvent) arrayList.get(i2)).id);
            if (i2 < arrayList.size() - 1) {
                sb.append(',');
            }
        }
        sb.append(')');
        EventStore.withCursor(db.query("event_metadata", new String[]{"event_id", "name", "value"}, sb.toString(), null, null, null, null), new MetadataCursorCallback(hashMap));
        // Events that have metadata are replaced in place with a rebuilt copy that keeps the same
        // id and context, so the list order matches the event query.
        ListIterator listIterator = arrayList.listIterator();
        while (listIterator.hasNext()) {
            StoredEvent storedEvent = (StoredEvent) listIterator.next();
            if (hashMap.containsKey(Long.valueOf(storedEvent.id))) {
                EventInternal.Builder builder = storedEvent.event.toBuilder();
                long id = storedEvent.id;
                for (EventMetadata eventMetadata : (Set<EventMetadata>) hashMap.get(Long.valueOf(id))) {
                    builder.addMetadata(eventMetadata.name, eventMetadata.value);
                }
                listIterator.set(new StoredEvent(id, storedEvent.context, builder.build()));
            }
        }
        return arrayList;
    }

    /**
     * Passes offset 0, so the encrypted data must start at the beginning of the input buffer.
     */
    @Override
    public final void queueSecureInputBuffer(int index, CryptoInfo info, long presentationTimeUs, int flags) {
        ((MediaCodec) this.primary).queueSecureInputBuffer(index, 0, info.getFrameworkCryptoInfo(), presentationTimeUs, flags);
    }

    /**
     * secondary is another EditorBridge whose secondary is the listener map read by notifyResults.
     * Removing this instance's listener there stops it from being notified.
     */
    @Override
    public final void onComplete(Task task) {
        ((Map) ((EditorBridge) this.secondary).secondary).remove((TaskCompletionSource) this.primary);
    }

    @Override
    public final void setParameters(Bundle params) {
        ((MediaCodec) this.primary).setParameters(params);
    }

    /**
     * Adds "name=value" using String.valueOf, so appendParam(3, "id") adds "id=3" and a null value
     * adds "id=null". toString for kind 20 prints these strings.
     */
    public final void appendParam(Object value, String name) {
        String entry = Registrar.concat(name, "=", String.valueOf(value));
        ((ArrayList) this.primary).add(entry);
    }

    /**
     * The offset is always 0, so size counts bytes from the start of the buffer.
     */
    @Override
    public final void queueInputBuffer(int index, int size, long presentationTimeUs, int flags) {
        ((MediaCodec) this.primary).queueInputBuffer(index, 0, size, presentationTimeUs, flags);
    }

    @Override
    public final void flush() {
        ((MediaCodec) this.primary).flush();
    }

    /**
     * Polls with a zero timeout and returns at once with an index or a status code. It loops only
     * past -3, the platform's INFO_OUTPUT_BUFFERS_CHANGED value. Other negatives, such as -1 for
     * "try again" and -2 for a format change, reach the caller.
     */
    @Override
    public final int dequeueOutputBufferIndex(MediaCodec.BufferInfo bufferInfo) {
        while (true) {
            int dequeueOutputBuffer = ((MediaCodec) this.primary).dequeueOutputBuffer(bufferInfo, 0L);
            if (dequeueOutputBuffer != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                return dequeueOutputBuffer;
            }
        }
    }

    /**
     * Calls the provider on every call and builds a new DataSourceFactory from the holder's
     * Context and that config, so config changes are picked up by the next factory.
     */
    @Override
    public final Object get() {
        Context context = ((ContextHolder) this.primary).context;
        Object obj = ((Provider) this.secondary).get();
        return new DataSourceFactory(context, (DataSourceConfig) obj);
    }

    /**
     * Renders the buffer to the output surface at the given system time in nanoseconds. The
     * method's arguments come in the reverse order of the platform call.
     */
    @Override
    public final void renderOutputBuffer(long renderTimestampNs, int index) {
        ((MediaCodec) this.primary).releaseOutputBuffer(index, renderTimestampNs);
    }

    @Override
    public final void setOutputSurface(Surface surface) {
        ((MediaCodec) this.primary).setOutputSurface(surface);
    }

    /**
     * Returns the buffer to the codec without rendering it.
     */
    @Override
    public final void releaseOutputBuffer(int index) {
        ((MediaCodec) this.primary).releaseOutputBuffer(index, false);
    }

    @Override
    public final MediaFormat getOutputFormat() {
        return ((MediaCodec) this.primary).getOutputFormat();
    }

    @Override
    public final void detachOutputSurface() {
        ((MediaCodec) this.primary).detachOutputSurface();
    }

    @Override
    public final ByteBuffer getInputBuffer(int index) {
        return ((MediaCodec) this.primary).getInputBuffer(index);
    }

    @Override
    public final ByteBuffer getOutputBuffer(int index) {
        return ((MediaCodec) this.primary).getOutputBuffer(index);
    }

    /**
     * Uses a zero timeout, so it returns -1 right away when no input buffer is free.
     */
    @Override
    public final int dequeueInputBufferIndex() {
        return ((MediaCodec) this.primary).dequeueInputBuffer(0L);
    }

    @Override
    public final void setVideoScalingMode(int videoScalingMode) {
        ((MediaCodec) this.primary).setVideoScalingMode(videoScalingMode);
    }

    /**
     * Wraps the listener in a FrameRenderedAdapter so the codec callback is forwarded to it on the
     * given handler.
     */
    @Override
    public final void setOnFrameRenderedListener(FrameRenderedListener listener, Handler handler) {
        ((MediaCodec) this.primary).setOnFrameRenderedListener(new FrameRenderedAdapter(this, listener, 1), handler);
    }

    /**
     * Runs the metadata-joining query from apply() inside the store's transaction. The events it
     * returns are cast to Iterable for the caller.
     */
    @Override
    public final Object execute() {
        EventStore store = (EventStore) ((EventStoreHolder) this.primary).store;
        store.getClass();
        return (Iterable) store.inTransaction(new EditorBridge(store, (TransportContext) this.secondary, 11, false));
    }

    /**
     * Releases the codec and undoes the loudness registration made in the constructor.
     */
    @Override
    public final void release() {
        LoudnessSession loudnessSession = (LoudnessSession) this.secondary;
        MediaCodec mediaCodec = (MediaCodec) this.primary;
        try {
            int i = AndroidVersion.sdkInt;
            // An explicit stop() is issued only on API levels 30 to 32 before the release.
            if (i >= 30 && i < 33) {
                mediaCodec.stop();
            }
        } finally {
            // The finally block makes the unregister and the release run even if stop() throws.
            if (AndroidVersion.sdkInt >= 35 && loudnessSession != null) {
                loudnessSession.unregisterCodec(mediaCodec);
            }
            mediaCodec.release();
        }
    }

    /**
     * Encodes raw RGBA bytes into a JPEG or PNG file in the photos directory. It can also publish
     * the file to the gallery, and it answers with the path, the size and whether the gallery step
     * succeeded.
     */
    public final HttpResponse savePixels(String query, byte[] pixels) throws IOException, JSONException {
        Integer parsedWidth = IntParser.parseIntOrNull(QueryParams.getQueryParam(query, "w"));
        int width = parsedWidth != null ? parsedWidth : 0;
        Integer parsedHeight = IntParser.parseIntOrNull(QueryParams.getQueryParam(query, "h"));
        int height = parsedHeight != null ? parsedHeight : 0;
        EmptyMaps emptyMap = EmptyMaps.INSTANCE;
        // Missing or non-numeric w and h parse as 0, which falls through to the "w and h are
        // required" 400.
        if (width > 0 && height > 0) {
            // The product is computed in long so large sizes cannot overflow int. The limit is
            // 268435456 bytes: 8192x8192 gives exactly that and is accepted, while 8193x8192 is
            // rejected.
            long expected = (long) width * height * 4;
            if (expected > 268435456L) {
                String str = width + "x" + height + " is too large to save";
                Intrinsics.checkNotNullParameter(str, "message");
                String jSONObject = Registrar.jsonString("error", str, "toString(...)");
                return new HttpResponse(400, jSONObject, null, "application/json; charset=utf-8", emptyMap);
            }
            // The body must hold exactly four bytes per pixel. A 2x2 image needs 16 bytes, and 15
            // or 17 bytes give 400.
            if (pixels == null || pixels.length != expected) {
                String str2 = "expected " + expected + " bytes of RGBA for " + width + "x" + height + ", got " + (pixels != null ? pixels.length : 0);
                Intrinsics.checkNotNullParameter(str2, "message");
                String jSONObject2 = Registrar.jsonString("error", str2, "toString(...)");
                return new HttpResponse(400, jSONObject2, null, "application/json; charset=utf-8", emptyMap);
            }
            String lowerCase = QueryParams.getQueryParam(query, "format").toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            String extension = "jpg";
            // Only "jpg" and "jpeg" select JPEG. Any other format value, including an empty one,
            // produces PNG.
            boolean jpeg = lowerCase.equals("jpg") || lowerCase.equals("jpeg");
            Integer parsedQuality = IntParser.parseIntOrNull(QueryParams.getQueryParam(query, "quality"));
            // Quality defaults to 92 and is clamped to 1..100, so 0 becomes 1 and 150 becomes 100.
            // PNG output ignores it.
            int quality = MathUtils.coerceIn(parsedQuality != null ? parsedQuality.intValue() : 92, 1, 100);
            if (!jpeg) {
                extension = "png";
            }
            String sanitizeFileName = MediaUtils.sanitizeFileName(QueryParams.getQueryParam(query, "name"));
            // A sanitized name of "untitled" is replaced by "photo".
            if (sanitizeFileName.equals("untitled")) {
                sanitizeFileName = "photo";
            }
            // Premultiply the color channels by alpha, as the bitmap expects.
            for (int i = 0; i < pixels.length; i += 4) {
                // Rounds to the nearest value. For red 200 at alpha 128: (200*128+127)/255 =
                // 25727/255 = 100. Alpha 0 turns the colour to 0, and opaque pixels are skipped.
                // The caller's array is modified in place.
                int alpha = pixels[i + 3] & 255;
                if (alpha != 255) {
                    pixels[i] = (byte) (((pixels[i] & 255) * alpha + 127) / 255);
                    int green = i + 1;
                    pixels[green] = (byte) (((pixels[green] & 255) * alpha + 127) / 255);
                    int blue = i + 2;
                    pixels[blue] = (byte) (((pixels[blue] & 255) * alpha + 127) / 255);
                }
            }
            // The buffer copy reads the bytes in order, which is why the length was checked
            // against width*height*4 beforehand.
            Bitmap createBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Intrinsics.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
            createBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
            File uniqueFile = uniqueFile(((AppPaths) this.primary).getPhotosDir(), sanitizeFileName, extension);
            FileOutputStream fileOutputStream = new FileOutputStream(uniqueFile);
            try {
                // A false result from compress becomes an IOException. The stream is closed before
                // it propagates, but the file that was already created stays.
                if (!createBitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, quality, fileOutputStream)) {
                    throw new IOException("the picture could not be encoded");
                }
            } catch (Throwable th) {
                CloseUtils.closeFinally(fileOutputStream, th);
                throw th;
            }
            CloseUtils.closeFinally(fileOutputStream, null);
            // The bitmap's pixel memory is freed once encoding is done.
            createBitmap.recycle();
            boolean inLibrary;
            // Publishing happens only when library=1. Any throwable or false result is reported as
            // library:false, and the 200 reply is still sent.
            if (Intrinsics.areEqual(QueryParams.getQueryParam(query, "library"), "1")) {
                Object o;
                try {
                    o = Boolean.valueOf(addToGallery(uniqueFile, jpeg ? "image/jpeg" : "image/png"));
                } catch (Throwable th) {
                    o = new Failure(th);
                }
                Boolean bool = Boolean.FALSE;
                if (o instanceof Failure) {
                    o = bool;
                }
                inLibrary = ((Boolean) o).booleanValue();
            } else {
                inLibrary = false;
            }
            JSONObject put = new JSONObject().put("path", uniqueFile.getAbsolutePath()).put("size", uniqueFile.length()).put("library", inLibrary);
            Intrinsics.checkNotNullExpressionValue(put, "put(...)");
            String jSONObject3 = put.toString();
            Intrinsics.checkNotNullExpressionValue(jSONObject3, "toString(...)");
            return new HttpResponse(200, jSONObject3, null, "application/json; charset=utf-8", emptyMap);
        }
        String jSONObject4 = Registrar.jsonString("error", "w and h are required", "toString(...)");
        return new HttpResponse(400, jSONObject4, null, "application/json; charset=utf-8", emptyMap);
    }

    /**
     * Kind 3 prints a fixed text with this instance's identity hash. Kind 20 prints the owner's
     * simple class name with the appendParam entries, for example Foo{a=1, b=x}. Every other kind
     * uses Object.toString.
     */
    @Override
    public final String toString() {
        switch (this.kind) {
            case 3:
                StringBuilder sb = new StringBuilder(128);
                sb.append("FragmentManager{");
                sb.append(Integer.toHexString(System.identityHashCode(this)));
                sb.append(" in ");
                sb.append("null");
                sb.append("}}");
                return sb.toString();
            case 20:
                StringBuilder sb2 = new StringBuilder(100);
                sb2.append(this.secondary.getClass().getSimpleName());
                sb2.append('{');
                ArrayList arrayList = (ArrayList) this.primary;
                int size = arrayList.size();
                for (int i = 0; i < size; i++) {
                    sb2.append((String) arrayList.get(i));
                    if (i < size - 1) {
                        sb2.append(", ");
                    }
                }
                return sb2.append('}').toString();
            default:
                return super.toString();
        }
    }

    /**
     * Removes the callback in primary from the callback set of the object in secondary, and clears
     * that object's c reference when it equals the callback. It then removes this instance from
     * the callback's b collection, invokes the callback's cancel signal if there is one, and sets
     * c to null so the signal cannot be invoked twice.
     */
    public final void detachFragment() {
        androidx.activity.v dispatcher = (androidx.activity.v) this.secondary;
        kotlin.collections.ArrayDeque backCallbackSet = dispatcher.b;
        androidx.fragment.app.d_2 callback = (androidx.fragment.app.d_2) this.primary;
        backCallbackSet.remove(callback);
        if (Intrinsics.areEqual(dispatcher.c, callback)) {
            dispatcher.c = null;
        }
        callback.b.remove(this);
        Function disposable = callback.c;
        if (disposable != null) {
            ((Function0) disposable).invoke();
        }
        callback.c = null;
    }

    /**
     * Always throws IllegalStateException and never returns normally.
     */
    public final void throwNotAttached() {
        throw new IllegalStateException("FragmentManager has not been attached to a host.");
    }

    /**
     * On the first call, builds a map from backend name to factory class name out of the meta-data
     * of the TransportBackendDiscovery service and caches it in secondary. Each later call looks a
     * name up in that map and creates the factory reflectively through its no-argument
     * constructor. It returns null for an unknown name or a failed instantiation.
     */
    public final CctBackendFactory loadBackendFactory(String name) {
        if (this.secondary == null) {
            Context context = (Context) this.primary;
            Bundle bundle = null;
            try {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.");
                } else {
                    ComponentName componentName = new ComponentName(context, TransportBackendDiscovery.class);
                    ServiceInfo serviceInfo = packageManager.getServiceInfo(componentName, PackageManager.GET_META_DATA);
                    if (serviceInfo == null) {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.");
                    } else {
                        bundle = serviceInfo.metaData;
                    }
                }
            } catch (PackageManager.NameNotFoundException unused) {
                Log.w("BackendRegistry", "Application info not found.");
            }
            if (bundle == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.");
                // An empty map is cached when the meta-data cannot be read, so the package manager
                // is not queried again on later calls.
                this.secondary = Collections.emptyMap();
            } else {
                HashMap hashMap = new HashMap();
                for (String str : bundle.keySet()) {
                    Object obj = bundle.get(str);
                    // Only string values under keys starting with "backend:" count. A value of
                    // "cct, cct2" under "backend:a.b.Factory" maps both cct and cct2 to
                    // a.b.Factory.
                    if ((obj instanceof String) && str.startsWith("backend:")) {
                        for (String str2 : ((String) obj).split(",", -1)) {
                            String trim = str2.trim();
                            if (!trim.isEmpty()) {
                                // substring(8) removes the eight-character "backend:" prefix. When
                                // several keys list the same name, the key visited last in the
                                // bundle's iteration wins.
                                hashMap.put(trim, str.substring(8));
                            }
                        }
                    }
                }
                this.secondary = hashMap;
            }
        }
        // A name missing from the map returns null without any reflection.
        String str3 = (String) ((Map) this.secondary).get(name);
        if (str3 == null) {
            return null;
        }
        try {
            // The null arguments mean an empty parameter list, so only a public or accessible
            // no-argument constructor works. Each reflective failure is logged and turned into
            // null.
            return (CctBackendFactory) Class.forName(str3).asSubclass(CctBackendFactory.class).getDeclaredConstructor(null).newInstance(null);
        } catch (ClassNotFoundException e) {
            Log.w("BackendRegistry", "Class " + str3 + " is not found.", e);
            return null;
        } catch (IllegalAccessException e2) {
            Log.w("BackendRegistry", "Could not instantiate " + str3 + ".", e2);
            return null;
        } catch (InstantiationException e3) {
            Log.w("BackendRegistry", "Could not instantiate " + str3 + ".", e3);
            return null;
        } catch (NoSuchMethodException e4) {
            Log.w("BackendRegistry", "Could not instantiate " + str3, e4);
            return null;
        } catch (InvocationTargetException e5) {
            Log.w("BackendRegistry", "Could not instantiate " + str3, e5);
            return null;
        }
    }

    /**
     * Returns a new extractor built with params, or null once the extension class is known to be
     * absent. The lock on the AtomicBoolean lets only one thread load the constructor at a time.
     */
    public final Extractor createExtractor(Object... params) {
        Constructor constructor;
        // loadConstructor is called on every call while the flag is false; the constructor is not
        // cached here.
        synchronized (this.secondary) {
            if (((AtomicBoolean) this.secondary).get()) {
                constructor = null;
            } else {
                try {
                    constructor = ((ConstructorSupplier) this.primary).loadConstructor();
                } catch (ClassNotFoundException unused) {
                    ((AtomicBoolean) this.secondary).set(true);
                    // Only ClassNotFoundException sets the flag permanently, so every later call
                    // returns null immediately.
                    constructor = null;
                } catch (Exception e) {
                    // Other load failures leave the flag false, so the next call tries loading
                    // again.
                    throw new RuntimeException("Error instantiating extension", e);
                }
            }
        }
        if (constructor == null) {
            return null;
        }
        // The instance is created outside the lock. A constructor failure surfaces as
        // IllegalStateException with the cause attached.
        try {
            return (Extractor) constructor.newInstance(params);
        } catch (Exception e2) {
            throw new IllegalStateException("Unexpected error creating extractor", e2);
        }
    }
}
