package app.compat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;

import app.errors.ApiException;
import app.collections.ArrayUtil;
import app.functions.ByteTransform;
import app.regex.StringUtils;
import app.regex.StringUtils2;

public abstract class MediaUtils {
    /**
     * Cache key derived from the source path, its size and modification time if the
     * file exists, and any number of option strings. Writes NUL separators so
     * {@code ("ab","c")} differs from {@code ("a","bc")}. Returns the rendered SHA-1
     * digest truncated to 24 characters.
     */
    public static final String cacheKey(String sourceFilePath, String... operationDescriptions) throws ApiException, IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        Charset charset = StandardCharsets.UTF_8;
        digest.update(sourceFilePath.getBytes(charset));
        File file = new File(sourceFilePath);
        if (file.exists()) {
            digest.update((file.length() + ":" + file.lastModified()).getBytes(charset));
        }
        for (String operationDescription : operationDescriptions) {
            digest.update((byte) 0);
            digest.update(operationDescription.getBytes(StandardCharsets.UTF_8));
        }
        return StringUtils.truncate(24, ArrayUtil.joinBytes(digest.digest(), new ByteTransform(13)));
    }

    /** Map a file extension to an IANA MIME type. Returns octet-stream for unknowns. */
    public static final String mimeTypeForExtension(String extension) {
        String ext = StringUtils.afterLast(extension, '.', "").toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "bmp":
                return "image/bmp";
            case "webp":
                return "image/webp";
            case "tif":
            case "tiff":
                return "image/tiff";
            case "heic":
            case "heif":
                return "image/heic";
            case "avif":
                return "image/avif";
            case "mp4":
            case "m4v":
                return "video/mp4";
            case "mov":
                return "video/quicktime";
            case "webm":
                return "video/webm";
            case "mkv":
                return "video/x-matroska";
            case "avi":
                return "video/x-msvideo";
            case "3gp":
                return "video/3gpp";
            case "mp3":
                return "audio/mpeg";
            case "m4a":
                return "audio/mp4";
            case "aac":
                return "audio/aac";
            case "wav":
                return "audio/wav";
            case "flac":
                return "audio/flac";
            case "ogg":
            case "oga":
                return "audio/ogg";
            case "opus":
                return "audio/opus";
            case "amr":
                return "audio/amr";
            case "tffproj":
            case "future":
            case "json":
                return "application/json";
            default:
                return "application/octet-stream";
        }
    }

    /**
     * Trims the name, turns slashes, colons and spaces into dashes and drops NUL
     * characters. An empty result becomes {@code "untitled"}.
     */
    public static final String sanitizeFileName(String s) {
        String replace = StringUtils2.replace(StringUtils2.replace(StringUtils2.replace(StringUtils2.replace(StringUtils.trim(s).toString(), "/", "-"), ":", "-"), "\u0000", ""), " ", "-");
        return replace.length() == 0 ? "untitled" : replace;
    }
}
