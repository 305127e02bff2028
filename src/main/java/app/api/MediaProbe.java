/*
 * Probes a media path and describes it as a JSON object with kind, duration, size, frame rate, a
 * stream list and audio and video flags. probeFile takes one of three routes. A still image is
 * measured by a bounds-only bitmap decode plus its EXIF rotation. Any other real file goes to
 * probeVideo, which combines MediaMetadataRetriever metadata with MediaExtractor track formats. A
 * name holding a printf-style frame token such as %04d is treated as a numbered image sequence in
 * its folder. When probeVideo fails, a native prober is tried before the original error is
 * rethrown, and codecForMime turns MIME types into short codec names for the stream entries.
 */
package app.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import app.compat.MediaFormatUtils;
import app.compat.MediaUtils;
import androidx.exifinterface.media.ExifInterface;
import app.export.ExportService;

import com.lorronia.go.servermobile.Servermobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MediaProbe {
    /**
     * Matched against the lower-cased extension in probeFile; files with these extensions skip
     * probeVideo and are measured as bitmaps instead.
     */
    public static final Set IMAGE_EXTENSIONS = SetsKt.setOf("png", "jpg", "jpeg", "gif", "bmp", "webp", "tif", "tiff", "heic", "heif", "avif");

    /**
     * Matches %d or a zero-padded %0Nd, and group 2 holds N: for "%04d" it is "4", and for "%d" it
     * is empty.
     */
    public static final Regex FRAME_PATTERN = new Regex("%(0(\\d+))?d");

    /**
     * Reads the EXIF Orientation tag and returns an angle: 180 for 3, 90 for 5 or 6, 270 for 7 or
     * 8, and 0 for anything else. A missing or non-numeric tag counts as 1, and any failure
     * opening the EXIF data returns 0.
     */
    public static int exifRotation(File file) {
        int orientation;
        try {
            ExifInterface exif = new ExifInterface(file);
            String orientationTag = exif.getAttribute("Orientation");
            int intValue = 1;
            if (orientationTag != null) {
                try {
                    intValue = Integer.parseInt(orientationTag);
                } catch (NumberFormatException e) {
                }
            }
            orientation = intValue;
        } catch (Exception e) {
            return 0;
        }
        if (orientation != 3) {
            if (orientation != 5 && orientation != 6) {
                if (orientation == 7 || orientation == 8) {
                    return 270;
                }
                return 0;
            }
            return 90;
        }
        return 180;
    }

    /**
     * Returns a JSON description of the file or frame sequence at path. Throws IOException when
     * the file or folder is gone, an image cannot be decoded, no frame matches, or neither
     * probeVideo nor the native prober can read it.
     */
    public static JSONObject probeFile(String path) throws IOException, JSONException {
        File file = new File(path);
        if (!isFramePattern(path)) {
            if (file.isFile()) {
                JSONObject info = new JSONObject().put("path", path).put("name", file.getName()).put("size", file.length());
                // The choice rests on the extension only, so a file whose contents don't match it
                // still takes this branch and fails below if the bounds decode finds nothing.
                if (MediaProbe.IMAGE_EXTENSIONS.contains(FilesKt.getExtension(file).toLowerCase(Locale.ROOT))) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only decode fills outWidth and outHeight without allocating pixels;
                    // both stay non-positive when the decoder cannot read the file.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    int width = options.outWidth;
                    int height = options.outHeight;
                    if (width <= 0 || height <= 0) {
                        throw new IOException(file.getName() + " is not an image this device can decode");
                    }
                    int rotation = exifRotation(file);
                    // Width and height are reported as displayed, so a 4000x3000 photo with
                    // orientation 6 comes out 3000 wide and 4000 high.
                    if (rotation == 90 || rotation == 270) {
                        int swap = width;
                        width = height;
                        height = swap;
                    }
                    // A still image gets a single stream of type video at index 0, carrying the
                    // same rotated size as the top level.
                    JSONObject stream = new JSONObject().put("index", 0).put("type", "video");
                    String name = file.getName();
                    JSONObject streamInfo = stream.put("codec", codecForMime(MediaUtils.mimeTypeForExtension(name))).put("width", width).put("height", height);
                    if (rotation != 0) {
                        streamInfo.put("rotation", rotation);
                    }
                    // Zero duration and zero fps mark the result as a still.
                    JSONObject imageInfo = info.put("kind", "image").put("duration", 0.0d);
                    String imageName = file.getName();
                    return imageInfo.put("format", MediaUtils.mimeTypeForExtension(imageName)).put("width", width).put("height", height).put("fps", 0.0d).put("hasAudio", false).put("hasVideo", true).put("streams", new JSONArray().put(streamInfo));
                }
                try {
                    return probeVideo(file, info);
                } catch (IOException e) {
                    // Fall back to the native prober when the platform cannot read the file
                    JSONObject probed = null;
                    // The native result is used only if it is non-blank JSON with no error key and
                    // at least one of hasVideo or hasAudio. It is returned as parsed, without the
                    // path, name and size fields the other routes add.
                    try {
                        ExportService exportService = ExportService.instance;
                        String output = null;
                        // The native prober is called only when the export service exists and
                        // ensureMounted succeeds.
                        if (exportService != null && exportService.ensureMounted()) {
                            String probeMedia = Servermobile.probeMedia(path);
                            if (probeMedia != null) {
                                if (!StringsKt.isBlank(probeMedia)) {
                                    output = probeMedia;
                                }
                                if (output != null) {
                                    probed = new JSONObject(output);
                                    JSONObject candidate = probed;
                                    if (candidate.has("error")) {
                                        candidate = null;
                                    } else if (!candidate.optBoolean("hasVideo") && !candidate.optBoolean("hasAudio")) {
                                        candidate = null;
                                    }
                                    probed = candidate;
                                }
                            }
                        }
                    } catch (Throwable t) {
                    }
                    // Any failure in the fallback, including unparsable output, ends here with the
                    // original probeVideo error rethrown.
                    if (probed == null) {
                        throw e;
                    }
                    return probed;
                }
            } else {
                throw new IOException(file.getName() + " is no longer at " + path);
            }
        }
        // On the sequence route the path names a pattern, not a real file, so only its folder has
        // to exist.
        File parentFile = file.getParentFile();
        if (parentFile == null) {
            throw new IOException(file.getName() + ": no folder");
        }
        if (parentFile.isDirectory()) {
            String pattern = file.getName();
            MatchResult match = FRAME_PATTERN.find(pattern, 0);
            // Worked example: "shot_%04d.png" gives digits 4, prefix "shot_" and suffix ".png".
            // With "%d", group 2 is empty, toIntOrNull returns null and digits is 0, meaning any
            // width is accepted.
            Integer padWidth = StringsKt.toIntOrNull(match.getGroupValues().get(2));
            int digits = padWidth != null ? padWidth.intValue() : 0;
            // A %% in the pattern stands for a literal percent sign, so it is unescaped before
            // names are compared.
            String prefix = StringsKt.replace(pattern.substring(0, match.getRange().getFirst()), "%%", "%", false);
            String suffix = StringsKt.replace(pattern.substring(match.getRange().getLast() + 1), "%%", "%", false);
            String[] list = parentFile.list();
            // list() returns null on an I/O error; treating that as an empty folder leads to the
            // no-frames error below.
            if (list == null) {
                list = new String[0];
            }
            ArrayList<Integer> frameNumbers = new ArrayList<>();
            for (String entry : list) {
                Integer frameNumber = null;
                // The length check makes sure at least one character sits between the prefix and
                // the suffix.
                if (StringsKt.startsWith(entry, prefix, false) && StringsKt.endsWith(entry, suffix, false)
                        && entry.length() > prefix.length() + suffix.length()) {
                    String digitsText = entry.substring(prefix.length(), entry.length() - suffix.length());
                    boolean allDigits = digitsText.length() != 0;
                    for (int i = 0; allDigits && i < digitsText.length(); i++) {
                        if (!Character.isDigit(digitsText.charAt(i))) {
                            allDigits = false;
                        }
                    }
                    // A padded pattern only matches numbers of exactly that width
                    if (allDigits && (digits <= 0 || digitsText.length() == digits)) {
                        // toIntOrNull returns null for digit runs too large for an int, so those
                        // entries are ignored.
                        frameNumber = StringsKt.toIntOrNull(digitsText);
                    }
                }
                if (frameNumber != null) {
                    frameNumbers.add(frameNumber);
                }
            }
            TreeSet<Integer> frames = new TreeSet<>();
            // The TreeSet sorts the numbers and removes duplicates, such as 7 and 007 under an
            // unpadded pattern.
            CollectionsKt.toCollection(frameNumbers, frames);
            if (frames.isEmpty()) {
                throw new IOException("no frames match " + pattern + " in " + parentFile.getPath());
            }
            // Length of the unbroken run of frames starting at the lowest number
            int run = 0;
            Integer first = frames.first();
            // A gap ends the sequence: with frames 3, 4, 5 and 9 the run starts at 3 and has
            // length 3, so frame 9 is ignored.
            while (frames.contains(Integer.valueOf(first.intValue() + run))) {
                run++;
            }
            // Size, alpha and the file extension are all taken from the first frame of the run.
            File frameFile = frameFile(parentFile, prefix, digits, suffix, first.intValue());
            JSONObject matte;
            try {
                // An optional matte.json in the same folder overrides width, height, alpha and
                // fps. A missing or malformed file leaves matte null, and every value then comes
                // from the first frame.
                matte = new JSONObject(FilesKt.readText(new File(parentFile, "matte.json"), Charsets.UTF_8));
            } catch (Throwable t) {
                matte = null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(frameFile.getPath(), options);
            int width;
            if (matte == null) {
                width = options.outWidth;
                if (width < 0) {
                    width = 0;
                }
            } else {
                int matteWidth = matte.optInt("width");
                // A positive matte width wins; otherwise the decoded width is used, and a failed
                // decode (negative) is clamped to 0.
                width = matteWidth > 0 ? matteWidth : options.outWidth;
                if (width < 0) {
                    width = 0;
                }
            }
            int height;
            if (matte == null) {
                height = options.outHeight;
                if (height < 0) {
                    height = 0;
                }
            } else {
                int matteHeight = matte.optInt("height");
                // The height follows the same rule as the width above.
                height = matteHeight > 0 ? matteHeight : options.outHeight;
                if (height < 0) {
                    height = 0;
                }
            }
            String extension = FilesKt.getExtension(frameFile).toLowerCase(Locale.ROOT);
            String ext = ".".concat(extension);
            boolean alpha;
            if (matte == null) {
                boolean detected;
                try {
                    // PNG transparency is read from the header instead of decoding pixels; other
                    // formats are decoded at one eighth scale and the bitmap is asked whether it
                    // has alpha.
                    if (FilesKt.getExtension(frameFile).equalsIgnoreCase("png")) {
                        try (FileInputStream stream = new FileInputStream(frameFile)) {
                            // If fewer than 26 bytes are read, the frame counts as opaque.
                            byte[] header = new byte[26];
                            int read = stream.read(header);
                            // IHDR colour type 4 (grey + alpha) or 6 (RGBA)
                            detected = read == 26 && (header[25] == 4 || header[25] == 6);
                        }
                    } else {
                        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
                        sampleOptions.inSampleSize = 8;
                        Bitmap bitmap = BitmapFactory.decodeFile(frameFile.getPath(), sampleOptions);
                        if (bitmap != null) {
                            detected = bitmap.hasAlpha();
                            // Only the alpha flag was needed, so the pixel memory is freed at
                            // once.
                            bitmap.recycle();
                        } else {
                            detected = false;
                        }
                    }
                } catch (Throwable t) {
                    detected = false;
                }
                alpha = detected;
            } else {
                alpha = matte.optBoolean("alpha");
            }
            double fps;
            if (matte == null) {
                // Without a matte there is no rate, so the duration below also becomes 0.
                fps = 0.0d;
            } else {
                Double matteFps = Double.valueOf(matte.optDouble("fps", 0.0d));
                Double validFps = null;
                // Infinite, NaN, zero or negative values are all treated as an unknown rate of 0.
                if (!matteFps.isInfinite() && !matteFps.isNaN() && matteFps.doubleValue() > 0.0d) {
                    validFps = matteFps;
                }
                fps = validFps != null ? validFps.doubleValue() : 0.0d;
            }
            String displayName;
            if (matte != null) {
                // The name comes from the folder: "clip-123456-rgba" loses "-rgba", then loses the
                // trailing dash plus six or more digits, giving "clip".
                String folderName = StringsKt.removeSuffix(parentFile.getName(), "-rgba");
                Pattern timestamp = Pattern.compile("-\\d{6,}$");
                displayName = timestamp.matcher(folderName).replaceAll("");
            } else {
                // Without a matte the name shows the frame range as written on disk, e.g.
                // "shot_[0003-0005].png" for a run of three starting at 3.
                String firstName = frameFile(parentFile, prefix, digits, suffix, first.intValue()).getName();
                String firstLabel = StringsKt.removeSuffix(StringsKt.removePrefix(firstName, prefix), suffix);
                String lastName = frameFile(parentFile, prefix, digits, suffix, (first.intValue() + run) - 1).getName();
                String lastLabel = StringsKt.removeSuffix(StringsKt.removePrefix(lastName, prefix), suffix);
                displayName = prefix + "[" + firstLabel + "-" + lastLabel + "]" + suffix;
            }
            // Size is the first frame's length times the run. Duration is the run divided by fps,
            // so 48 frames at 24 fps give 2.0 seconds. The sequence object holds what frameFile
            // needs to rebuild each name, and pixFmt follows the alpha flag.
            return new JSONObject().put("path", file.getPath()).put("name", displayName).put("size", frameFile.length() * run).put("kind", "video").put("format", "image2").put("duration", fps > 0.0d ? run / fps : 0.0d).put("fps", fps).put("width", width).put("height", height).put("hasAudio", false).put("hasVideo", true).put("streams", new JSONArray().put(new JSONObject().put("index", 0).put("type", "video").put("codec", StringsKt.removePrefix(ext, ".")).put("width", width).put("height", height))).put("sequence", new JSONObject().put("dir", parentFile.getPath()).put("pattern", pattern).put("start", first.intValue()).put("count", run).put("ext", ext).put("alpha", alpha).put("width", width).put("height", height).put("pixFmt", alpha ? "rgba" : "rgb24"));
        }
        // Reached when the parent path is missing or is not a directory.
        throw new IOException(parentFile.getName() + " is no longer at " + parentFile.getPath());
    }

    /**
     * padStart only pads, so frame 7 with 4 digits gives "0007" while frame 12345 stays "12345".
     */
    public static final File frameFile(File file, String prefix, int digits, String suffix, int frame) {
        return new File(file, prefix + (digits > 0 ? StringsKt.padStart(String.valueOf(frame), digits, '0') : String.valueOf(frame)) + suffix);
    }

    /**
     * Fills info with kind, duration, format, size, fps and streams. The metadata retriever
     * supplies rotation, duration, MIME type and frame-rate fallbacks; the extractor supplies one
     * stream entry per track that has a MIME type. Throws IOException if the extractor cannot open
     * the file or finds no audio or video track.
     */
    public static JSONObject probeVideo(File file, JSONObject info) throws IOException, JSONException {
        String absolutePath = file.getAbsolutePath();
        JSONArray streams = new JSONArray();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String format = "";
        int rotation = 0;
        double metadataDuration = 0.0d;
        // Retriever failures are ignored: the defaults (empty format, rotation 0, duration 0)
        // stay, and the extractor results decide alone.
        try {
            retriever.setDataSource(absolutePath);
            Integer rotationValue = MediaFormatUtils.extractMetadataInt(retriever, 24);
            rotation = rotationValue != null ? rotationValue.intValue() : 0;
            Integer durationMs = MediaFormatUtils.extractMetadataInt(retriever, 9);
            // Divided by 1000 to get seconds, e.g. 12345 gives 12.345.
            metadataDuration = (durationMs != null ? durationMs.intValue() : 0) / 1000.0d;
            String mimeType = retriever.extractMetadata(12);
            if (mimeType != null) {
                format = mimeType;
            }
        } catch (Exception e) {
        }
        MediaExtractor mediaExtractor = new MediaExtractor();
        boolean hasVideo = false;
        boolean hasAudio = false;
        long durationUs = 0L;
        double fps = 0.0d;
        int width = 0;
        int height = 0;
        try {
            mediaExtractor.setDataSource(absolutePath);
            int trackCount = mediaExtractor.getTrackCount();
            for (int index = 0; index < trackCount; index++) {
                MediaFormat trackFormat = mediaExtractor.getTrackFormat(index);
                String trackMime = MediaFormatUtils.trackMime(trackFormat);
                if (trackMime != null) {
                    // The stream type is the MIME part before the slash, so "video/avc" gives
                    // "video"; a MIME with no slash is used whole.
                    String type = StringsKt.substringBefore(trackMime, '/', trackMime);
                    // index is the extractor's track index, so it stays correct even when tracks
                    // without a MIME are skipped.
                    JSONObject stream = new JSONObject().put("index", index).put("type", type).put("codec", codecForMime(trackMime));
                    Long trackDuration = MediaFormatUtils.trackLong(trackFormat);
                    // The longest track duration, in microseconds, is kept as a fallback for the
                    // metadata duration.
                    durationUs = Math.max(durationUs, trackDuration != null ? trackDuration.longValue() : 0L);
                    if (type.equals("video")) {
                        Integer trackWidth = MediaFormatUtils.trackInt(trackFormat, "width");
                        int videoWidth = trackWidth != null ? trackWidth.intValue() : 0;
                        Integer trackHeight = MediaFormatUtils.trackInt(trackFormat, "height");
                        int videoHeight = trackHeight != null ? trackHeight.intValue() : 0;
                        Double frameRate = MediaFormatUtils.frameRate(trackFormat);
                        double trackFps = frameRate != null ? frameRate.doubleValue() : 0.0d;
                        stream.put("width", videoWidth).put("height", videoHeight);
                        if (trackFps > 0.0d) {
                            stream.put("fps", trackFps);
                        }
                        if (rotation != 0) {
                            stream.put("rotation", rotation);
                        }
                        // The first video track decides the reported size and rate
                        if (!hasVideo) {
                            // A 90 or 270 rotation swaps the reported size, so a 1920x1080 track
                            // rotated 90 is reported 1080 wide.
                            if (rotation != 90 && rotation != 270) {
                                width = videoWidth;
                                height = videoHeight;
                            } else {
                                height = videoWidth;
                                width = videoHeight;
                            }
                            fps = trackFps;
                            hasVideo = true;
                        }
                    } else if (type.equals("audio")) {
                        Integer sampleRate = MediaFormatUtils.trackInt(trackFormat, "sample-rate");
                        if (sampleRate != null) {
                            stream.put("sampleRate", sampleRate.intValue());
                        }
                        Integer channels = MediaFormatUtils.trackInt(trackFormat, "channel-count");
                        if (channels != null) {
                            stream.put("channels", channels.intValue());
                        }
                        hasAudio = true;
                    }
                    streams.put(stream);
                }
            }
        } catch (Exception e) {
            // The retriever is released here because the throw skips its later release; the
            // extractor is released in finally on both paths.
            try {
                retriever.release();
            } catch (Throwable t) {
            }
            throw new IOException(file.getName() + " is not a media file this editor can read");
        } finally {
            try {
                mediaExtractor.release();
            } catch (Throwable t) {
            }
        }
        // The metadata duration is preferred, and the track maximum is used only when it is 0,
        // e.g. 5000000 microseconds become 5.0 seconds.
        double duration = (metadataDuration <= 0.0d && durationUs > 0L) ? durationUs / 1000000.0d : metadataDuration;
        // Without a track frame rate, fps is estimated as frame count over duration, e.g. 300
        // frames in 10 seconds give 30; a count of 0 or 1 is not used.
        if (hasVideo && fps <= 0.0d && duration > 0.0d) {
            Integer frameCount = MediaFormatUtils.extractMetadataInt(retriever, 32);
            int frames = frameCount != null ? frameCount.intValue() : 0;
            if (frames > 1) {
                fps = frames / duration;
            }
        }
        // As a last resort, the value under key 25 is parsed as a double; if it is missing or
        // unparsable, fps stays 0.
        if (hasVideo && fps <= 0.0d) {
            Double captureRate;
            try {
                String value = retriever.extractMetadata(25);
                captureRate = value != null ? StringsKt.toDoubleOrNull(value) : null;
            } catch (Throwable t) {
                captureRate = null;
            }
            fps = captureRate != null ? captureRate.doubleValue() : 0.0d;
        }
        try {
            retriever.release();
        } catch (Throwable t) {
        }
        String kind;
        // A video track with no audio and zero duration is reported as an image, and its duration
        // and fps are zeroed in the result.
        if (hasVideo && !hasAudio && duration == 0.0d) {
            kind = "image";
        } else if (hasVideo) {
            kind = "video";
        } else {
            if (!hasAudio) {
                throw new IOException(file.getName() + " has no audio or video stream this device recognises");
            }
            kind = "audio";
        }
        return info.put("kind", kind).put("duration", kind.equals("image") ? 0.0d : duration).put("format", format).put("width", width).put("height", height).put("fps", kind.equals("image") ? 0.0d : fps).put("hasAudio", hasAudio).put("hasVideo", hasVideo).put("streams", streams);
    }

    /**
     * Only the file name is checked, so a % token in a folder name does not make the path a
     * sequence.
     */
    public static boolean isFramePattern(String path) {
        String name = new File(path).getName();
        return MediaProbe.FRAME_PATTERN.containsMatchIn(name);
    }

    /**
     * Maps a MIME type, compared case-insensitively, to a short codec name. Unknown types fall
     * back to the text after the last slash in the original casing, e.g. "audio/x-ape" gives
     * "x-ape".
     */
    public static String codecForMime(String mime) {
        String lowerCase = mime.toLowerCase(Locale.ROOT);
        switch (lowerCase) {
            case "video/hevc":
                return "hevc";
            case "video/mp4v-es":
                return "mpeg4";
            case "video/avc":
                return "h264";
            case "audio/opus":
                return "opus";
            case "image/heif":
                return "hevc";
            case "image/avif":
                return "av1";
            case "image/heic":
                return "hevc";
            case "image/jpeg":
                return "mjpeg";
            case "audio/amr-wb":
                return "amr_wb";
            case "audio/flac":
                return "flac";
            case "image/png":
                return "png";
            case "image/gif":
                return "gif";
            case "audio/raw":
                return "pcm_s16le";
            case "video/3gpp":
                return "h263";
            case "audio/mpeg":
                return "mp3";
            case "audio/3gpp":
                return "amr_nb";
            case "audio/vorbis":
                return "vorbis";
            case "image/webp":
                return "webp";
            case "audio/mpeg-l3":
                return "mp3";
            case "video/av01":
                return "av1";
            case "video/dolby-vision":
                return "dvhe";
            case "audio/g711-alaw":
                return "pcm_alaw";
            case "audio/mp4a-latm":
                return "aac";
            case "video/x-vnd.on2.vp8":
                return "vp8";
            case "video/x-vnd.on2.vp9":
                return "vp9";
            default:
                break;
        }
        return StringsKt.substringAfterLast(mime, '/', mime);
    }
}
