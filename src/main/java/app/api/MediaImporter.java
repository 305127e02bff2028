/*
 * Lets the caller pick media or other files through Android pickers and get back absolute paths to
 * private copies in the cache directory. pickPaths chooses the document picker (launchLegacy) or
 * the visual media picker (launchPicker), launches it, and blocks on a one-shot latch. setUris
 * counts that latch down when the activity's result callback hands over the picked Uris. Each Uri
 * then goes through copyToCache, which names the copy with resolveFileName and uniqueFile and
 * turns HEIC/HEIF copies into JPEG through convertToJpeg. The busy flag allows one pick at a time,
 * and latch and uris are the state shared between the waiting thread and the callback.
 */
package app.api;

import app.collections.CollectionSizes;
import collections.EmptyLists;
import app.collections.SetFactory;
import app.compat.CloseUtils;
import app.compat.MediaUtils;
import app.compat.Registrar;
import app.compat.StreamUtils;
import app.io.FileUtils;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.VisualMediaType;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageAndVideo;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.VideoOnly;
import androidx.activity.result.PickVisualMediaRequest;
import kotlin.Result.Failure;
import storage.AppPaths;
import app.regex.StringUtils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import com.lorronia.app.MainActivity;
import com.lorronia.app.SupplierCallbacks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Imports media picked through the system pickers: the picked Uris are copied
 * to the cache directory and their absolute paths are returned.
 *
 * The caller blocks on a CountDownLatch until the picker result arrives.
 */
public final class MediaImporter {

    /**
     * Lower-case extensions; every lookup below lower-cases its input with Locale.ROOT first, so
     * "MP4" matches too.
     */
    public static final Set<String> VIDEO_EXTENSIONS = SetFactory.of(new String[]{
            "mp4", "mov", "m4v", "webm", "mkv", "3gp", "avi", "mpg", "mpeg"});

    public static final Set<String> AUDIO_EXTENSIONS = SetFactory.of(new String[]{
            "m4a", "mp3", "aac", "wav", "ogg", "oga", "opus", "flac",
            "amr", "aiff", "caf"});

    public static final Set<String> IMAGE_EXTENSIONS = SetFactory.of(new String[]{
            "png", "jpg", "jpeg", "gif", "bmp", "webp", "tif", "tiff",
            "heic", "heif", "avif"});

    /**
     * Video plus image extensions only. pickPaths uses the visual media picker only when every
     * extension is in this set, so any audio extension sends the request to the document picker.
     */
    public static final LinkedHashSet<String> MEDIA_EXTENSIONS = SetFactory.union(VIDEO_EXTENSIONS, IMAGE_EXTENSIONS);

    // Document pickers, launched with an array of MIME types.
    public ActivityResultLauncher legacyPicker;
    /**
     * Chosen over legacyPicker when multiple is true; if the chosen launcher is null, launchLegacy
     * returns false and pickPaths returns an empty list without waiting.
     */
    public ActivityResultLauncher legacyMultiPicker;
    // Visual media pickers, launched with a PickerRequest.
    public ActivityResultLauncher picker;
    /**
     * multiPicker is used when multiple is true, otherwise picker, with the same null handling as
     * the document pickers.
     */
    public ActivityResultLauncher multiPicker;
    // The camera (TakePicture), launched with the Uri the photo is written to; its result sets
    // pending and counts down latch.
    public ActivityResultLauncher documentPicker;
    public SupplierCallbacks callback;
    public volatile boolean pending;

    // Counted down by setUris() once the picker result has been stored.
    public CountDownLatch latch;
    /**
     * Application context rather than the activity; its content resolver serves resolveFileName
     * and copyToCache.
     */
    public final Context context;
    /**
     * Supplies cacheDir(), the directory for every copy and every JPEG conversion.
     */
    public final AppPaths storage;
    // Guards against concurrent pickPaths() calls.
    public final AtomicBoolean busy;
    /**
     * Raw list of Uri written by setUris and read by pickPaths after the latch opens. It is reset
     * to empty before each launch, so a result from an earlier, timed-out pick is never returned.
     */
    public List uris;

    public MediaImporter(MainActivity activity) {
        this.context = activity.getApplicationContext();
        this.storage = new AppPaths(activity);
        this.busy = new AtomicBoolean(false);
        this.uris = EmptyLists.INSTANCE;
    }

    /**
     * Returns a file in the directory that does not exist yet, appending "-2", "-3", ...
     * to the base name when needed.
     */
    public static File uniqueFile(File dir, String name) {
        // Example: if base is "photo", ext is "jpg", and both photo.jpg and photo-2.jpg exist, the
        // loop tries photo-2.jpg and returns photo-3.jpg. With an empty ext the candidates carry
        // no dot, e.g. photo-2. The loop only checks existence; it creates no file.
        String base = StringUtils.stem(name, name);
        String ext = StringUtils.afterLast(name, '.', "");
        File file = new File(dir, name);
        int index = 2;
        while (file.exists()) {
            String candidate = ext.length() == 0 ? base + "-" + index : base + "-" + index + "." + ext;
            file = new File(dir, candidate);
            index++;
        }
        return file;
    }

    /**
     * Stores the picked Uris and releases the waiting caller.
     */
    public final void setUris(List<Uri> uris) {
        // Stored before countDown, so the thread released in pickPaths sees the new list once
        // await returns.
        this.uris = uris;
        // Read into a local once, so pickPaths resetting latch to null in its finally block cannot
        // slip in between the null check and countDown. When no pick is waiting, the Uris are
        // stored but no thread is released.
        CountDownLatch l = this.latch;
        if (l != null) {
            l.countDown();
        }
    }

    /**
     * Derives a file name from the display name, falling back to the last path segment,
     * and adds an extension from the content type when the name has none.
     */
    public final String resolveFileName(Uri uri) {
        Context context = this.context;
        Object primaryResult;
        try {
            // Only the display-name column is queried. Any Throwable from the query or the cursor
            // becomes a Failure below, which is handled the same way as a missing name.
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME},
                    null,
                    null,
                    null);
            if (cursor == null) {
                primaryResult = null;
            } else {
                try {
                    if (cursor.moveToFirst()) {
                        primaryResult = cursor.getString(0);
                    } else {
                        primaryResult = null;
                    }
                } catch (Throwable e) {
                    CloseUtils.close(cursor, e);
                    throw e;
                }

                CloseUtils.close(cursor, null);
            }
        } catch (Throwable e) {
            primaryResult = new Failure(e);
        }

        // A null name or a failed query falls back to the Uri's last path segment, then to
        // "import".
        String displayName = primaryResult instanceof Failure ? null : (String) primaryResult;
        if (displayName == null) {
            displayName = uri.getLastPathSegment();
            if (displayName == null) {
                displayName = "import";
            }
        }

        // Keeps only the text after the last '/' before sanitizing.
        String raw = StringUtils.afterLast(displayName, '/', displayName);
        String name = MediaUtils.sanitizeFileName(raw);
        // A name with a dot anywhere is returned unchanged, even if the text after the dot is not
        // a known extension.
        if (StringUtils.contains(name, '.')) {
            return name;
        }

        // Unlike the query above, getType is not wrapped, so an exception here propagates;
        // copyToCache catches it and returns null.
        String type = context.getContentResolver().getType(uri);
        String extension = "bin";
        if (type != null) {
            // Lower-cased with Locale.ROOT, so "Image/JPEG" maps to jpg; a null type keeps "bin".
            switch (type.toLowerCase(Locale.ROOT)) {
                case "video/3gpp":
                    extension = "3gp";
                    break;
                case "video/webm":
                    extension = "webm";
                    break;
                case "image/avif":
                    extension = "avif";
                    break;
                case "image/heic":
                    extension = "heic";
                    break;
                case "image/heif":
                    extension = "heic";
                    break;
                case "image/jpeg":
                    extension = "jpg";
                    break;
                case "image/webp":
                    extension = "webp";
                    break;
                case "image/gif":
                    extension = "gif";
                    break;
                case "image/png":
                    extension = "png";
                    break;
                case "audio/x-m4a":
                    extension = "m4a";
                    break;
                case "audio/x-wav":
                    extension = "wav";
                    break;
                case "video/quicktime":
                    extension = "mov";
                    break;
                case "audio/aac":
                    extension = "aac";
                    break;
                case "audio/m4a":
                    extension = "m4a";
                    break;
                case "audio/mp4":
                    extension = "m4a";
                    break;
                case "audio/ogg":
                    extension = "ogg";
                    break;
                case "audio/wav":
                    extension = "wav";
                    break;
                case "video/mp4":
                    extension = "mp4";
                    break;
                case "audio/flac":
                    extension = "flac";
                    break;
                case "audio/mpeg":
                    extension = "mp3";
                    break;
                case "audio/opus":
                    extension = "opus";
                    break;
                case "video/x-matroska":
                    extension = "mkv";
                    break;
                default: {
                    // Use the subtype itself when it is short enough to be an extension.
                    String subtype = StringUtils.afterFirst(type, '/', type);
                    int length = subtype.length();
                    // Example: application/pdf gives pdf (3 characters), while
                    // application/octet-stream has a 12-character subtype and keeps bin. The
                    // subtype is taken from type as returned, not the lower-cased form.
                    if (1 <= length && length < 6) {
                        extension = subtype;
                    }
                    break;
                }
            }
        }
        return Registrar.join(name, ".", extension);
    }

    /**
     * Re-encodes an image file as JPEG (quality 95), applying its EXIF rotation, and deletes
     * the source. Returns null on failure.
     */
    public final File convertToJpeg(File source) {
        try {
            // decodeFile returns null for data it cannot decode; the source then stays in place
            // and copyToCache returns the original copy's path.
            Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
            if (bitmap == null) {
                return null;
            }
            // exifRotation gives degrees, and 0 skips the rotated copy. For 90, a w×h bitmap
            // becomes h×w, with filtering on.
            int orientation = MediaProbe.exifRotation(source);
            if (orientation != 0) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
            }

            // The output name is the source's base name plus .jpg, passed through uniqueFile. If
            // the base name is IMG and IMG.jpg already exists in the cache, the output is
            // IMG-2.jpg.
            File out = uniqueFile(this.storage.cacheDir(), FileUtils.baseName(source).concat(".jpg"));
            FileOutputStream stream = new FileOutputStream(out);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
            } catch (Throwable e) {
                CloseUtils.close(stream, e);
                throw e;
            }

            CloseUtils.close(stream, null);
            // The source is deleted only after the stream has closed without error. An earlier
            // failure lands in the catch, which returns null and leaves the source in place.
            source.delete();
            return out;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Copies the Uri's bytes to the cache directory and returns the absolute path, or null
     * on failure. Empty results are deleted. HEIC/HEIF files are converted to JPEG when possible.
     */
    public final String copyToCache(Uri uri) {
        File dest;
        InputStream input;
        try {
            // Name resolution and opening share this first try, so a failure in either, including
            // getType inside resolveFileName, yields null before any file is written.
            dest = uniqueFile(this.storage.cacheDir(), resolveFileName(uri));
            input = this.context.getContentResolver().openInputStream(uri);
            if (input == null) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        try {
            try {
                FileOutputStream fos = new FileOutputStream(dest);
                try {
                    // Copies through a 65536-byte buffer. On failure the output stream is closed
                    // first and then the input, each given the original exception.
                    StreamUtils.copy(input, fos, 65536);
                } catch (Throwable e) {
                    CloseUtils.close(fos, e);
                    throw e;
                }
                CloseUtils.close(fos, null);
            } catch (Throwable e) {
                CloseUtils.close(input, e);
                throw e;
            }

            CloseUtils.close(input, null);
            // A zero-length copy counts as a failure: the file is removed, and the null makes
            // pickPaths skip this Uri.
            if (dest.length() == 0L) {
                dest.delete();
                return null;
            }

            Set<String> heifExtensions = SetFactory.of(new String[]{"heic", "heif"});
            // The extension is compared case-insensitively, so IMG.HEIC is converted too. If
            // conversion fails, the path of the HEIC copy is returned instead.
            if (heifExtensions.contains(FileUtils.extension(dest).toLowerCase(Locale.ROOT))) {
                File converted = convertToJpeg(dest);
                return (converted != null ? converted : dest).getAbsolutePath();
            }

            return dest.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Launches the document picker. When every extension is a known media type, the MIME
     * types are narrowed to video/*, audio/* and image/* as needed; otherwise all types are allowed.
     */
    public final boolean launchLegacy(List<String> exts, boolean multiple) {
        String[] mimeTypes;
        // An empty list means no filter: every type is allowed.
        if (exts.isEmpty()) {
            mimeTypes = new String[]{"*/*"};
        } else {
            List<String> lowered = new ArrayList<>(CollectionSizes.sizeOrDefault(exts));
            for (String ext : exts) {
                lowered.add(ext.toLowerCase(Locale.ROOT));
            }

            boolean allMedia = true;
            for (String e : lowered) {
                if (!IMAGE_EXTENSIONS.contains(e) && !VIDEO_EXTENSIONS.contains(e) && !AUDIO_EXTENSIONS.contains(e)) {
                    allMedia = false;
                    break;
                }
            }

            if (!allMedia) {
                mimeTypes = new String[]{"*/*"};
            } else {
                // Types are always added in the order video, audio, image, whatever the order of
                // exts, because each group is tested in turn.
                LinkedHashSet<String> types = new LinkedHashSet<>();

                boolean anyVideo = false;
                for (String e : lowered) {
                    if (VIDEO_EXTENSIONS.contains(e)) {
                        anyVideo = true;
                        break;
                    }
                }
                if (anyVideo) {
                    types.add("video/*");
                }

                boolean anyAudio = false;
                for (String e : lowered) {
                    if (AUDIO_EXTENSIONS.contains(e)) {
                        anyAudio = true;
                        break;
                    }
                }
                if (anyAudio) {
                    types.add("audio/*");
                }

                boolean anyImage = false;
                for (String e : lowered) {
                    if (IMAGE_EXTENSIONS.contains(e)) {
                        anyImage = true;
                        break;
                    }
                }
                if (anyImage) {
                    types.add("image/*");
                }

                mimeTypes = types.toArray(new String[0]);
            }
        }

        ActivityResultLauncher launcher = multiple ? this.legacyMultiPicker : this.legacyPicker;
        if (launcher != null) {
            launcher.launch(mimeTypes);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Launches the visual media picker: images only, videos only, or both when the
     * extensions are mixed.
     */
    public final boolean launchPicker(List<String> exts, boolean multiple) {
        List<String> lowered = new ArrayList<>(CollectionSizes.sizeOrDefault(exts));
        for (String ext : exts) {
            lowered.add(ext.toLowerCase(Locale.ROOT));
        }

        // Mixed lists such as ["jpg", "mp4"] keep ImageAndVideo. pickPaths calls this only when
        // every extension is an image or video extension, so audio never arrives here. An empty
        // list would leave allImages true and select ImageOnly.
        VisualMediaType mediaType = ImageAndVideo.INSTANCE;
        boolean allImages = true;
        for (String e : lowered) {
            if (!IMAGE_EXTENSIONS.contains(e)) {
                allImages = false;
                break;
            }
        }

        if (allImages) {
            mediaType = ImageOnly.INSTANCE;
        } else {
            boolean allVideos = true;
            for (String e : lowered) {
                if (!VIDEO_EXTENSIONS.contains(e)) {
                    allVideos = false;
                    break;
                }
            }
            if (allVideos) {
                mediaType = VideoOnly.INSTANCE;
            }
        }

        PickVisualMediaRequest request = new PickVisualMediaRequest.Builder().setMediaType(mediaType).build();
        ActivityResultLauncher launcher = multiple ? this.multiPicker : this.picker;
        if (launcher != null) {
            launcher.launch(request);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens a picker for the given extensions, waits up to 10 minutes for the result,
     * copies the picked files to the cache and returns their paths.
     */
    public final List<String> pickPaths(List<String> exts, boolean multiple) throws InterruptedException {
        List empty = EmptyLists.INSTANCE;
        // Only legacyPicker is checked here. If it is null, nothing is launched, even when the
        // visual pickers are set.
        if (this.legacyPicker == null) {
            return empty;
        }
        AtomicBoolean busy = this.busy;
        // A second call while a pick is running returns an empty list at once instead of waiting;
        // busy is cleared in the finally block below.
        if (!busy.compareAndSet(false, true)) {
            return empty;
        }
        ArrayList<String> paths;
        try {
            // The latch is created before launching so that setUris, called from the result
            // callback, finds it. A CountDownLatch is one-shot, so each pick needs a new one.
            CountDownLatch l = this.latch = new CountDownLatch(1);
            this.uris = empty;
            boolean launched;
            if (!exts.isEmpty()) {
                boolean allMedia = true;
                for (String ext : exts) {
                    if (!MEDIA_EXTENSIONS.contains(ext.toLowerCase(Locale.ROOT))) {
                        allMedia = false;
                        break;
                    }
                }

                if (!allMedia) {
                    launched = launchLegacy(exts, multiple);
                } else if (Build.VERSION.SDK_INT >= 33) {
                    launched = launchPicker(exts, multiple);
                } else {
                    launched = launchLegacy(exts, multiple);
                }
            } else {
                launched = launchLegacy(exts, multiple);
            }

            // Returns empty when the launch failed or no result arrived within 10 minutes. An
            // interrupt throws InterruptedException after the finally block has run.
            if (!launched || !l.await(10L, TimeUnit.MINUTES)) {
                return empty;
            }

            paths = new ArrayList<>();
            // Uris whose copy fails are dropped, so the result can be shorter than the selection,
            // and it is empty when nothing was picked.
            for (Uri uri : (List<Uri>) this.uris) {
                String path = copyToCache(uri);
                if (path != null) {
                    paths.add(path);
                }
            }
        } finally {
            // Cleared even on early return or exception, so a late picker result only stores its
            // Uris and the next pickPaths call can claim busy.
            this.latch = null;
            busy.set(false);
        }
        return paths;
    }
}
