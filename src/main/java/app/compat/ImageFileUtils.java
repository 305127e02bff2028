package app.compat;

import android.system.Os;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;

import app.collections.CollectionUtils;
import collections.EmptyLists;
import app.io.FileUtils;
import app.regex.StringUtils;

public abstract class ImageFileUtils {
    /**
     * Detects an image MIME type from the leading magic bytes of a payload.
     *
     * @param bytes The payload bytes.
     * @return The IANA MIME type, or {@code application/octet-stream} if unrecognized.
     */
    public static String detectImageMimeType(byte[] bytes) {
        // Java bytes are signed, so signature bytes of 0x80 and above appear as negative literals.
        if (bytes.length >= 8 && bytes[0] == -119 && bytes[1] == 80 && bytes[2] == 78 && bytes[3] == 71) return "image/png";
        if (bytes.length >= 3 && bytes[0] == -1 && bytes[1] == -40 && bytes[2] == -1) return "image/jpeg";
        // Bytes 4 to 7 are not examined.
        if (bytes.length >= 12 && bytes[0] == 82 && bytes[1] == 73 && bytes[2] == 70 && bytes[3] == 70 && bytes[8] == 87 && bytes[9] == 69 && bytes[10] == 66 && bytes[11] == 80) return "image/webp";
        // Requires six bytes, though only the first three are compared.
        if (bytes.length < 6 || bytes[0] != 71 || bytes[1] != 73 || bytes[2] != 70) return "application/octet-stream";
        return "image/gif";
    }

    /**
     * Hard-links the source to a temporary file beside the destination, copying it
     * when the link fails, then renames it into place; if the rename fails the
     * temporary file is copied over the destination and deleted.
     */
    public static void linkOrCopy(File source, File destination) throws IOException {
        File parentFile = destination.getParentFile();
        if (parentFile != null) parentFile.mkdirs();
        // The temporary file sits beside the destination, so the final rename stays within one
        // filesystem.
        File newTempFileInDir = new File(Registrar.concat(destination.getPath(), ".tmp"));
        // A leftover temporary file would make the link fail.
        newTempFileInDir.delete();
        Object err = Boolean.TRUE;
        try {
            Os.link(source.getPath(), newTempFileInDir.getPath());
        } catch (Throwable th) {
            err = new kotlin.Result.Failure(th);
        }
        // Any link failure, including an unsupported filesystem, falls back to a full copy.
        if (err instanceof kotlin.Result.Failure) {
            FileUtils.copy(source, newTempFileInDir);
        }
        // Cleared first so renameTo does not meet an existing file.
        destination.delete();
        if (!newTempFileInDir.renameTo(destination)) {
            FileUtils.copy(newTempFileInDir, destination);
            newTempFileInDir.delete();
        }
    }

    /** True iff [s] is exactly 64 lowercase-hex characters. */
    public static boolean isSha256Hex(String s) {
        if (s.length() != 64) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // ':' follows '9' and 'g' follows 'f', so these are the ranges 0-9 and a-f. Uppercase
            // hex is rejected.
            boolean digit = '0' <= c && c < ':';
            if (!digit && (('a' > c || c >= 'g'))) return false;
        }
        return true;
    }

    /** Collects the distinct, sorted 64-hex-character ids that follow {@code "part:"} in the value's text. */
    public static List extractPartUrls(Object json) {
        int i2;
        // Null and JSONObject.NULL give an empty list.
        if (json == null || json.equals(JSONObject.NULL)) return EmptyLists.EMPTY_LIST;
        String string = json.toString();
        // TreeSet drops duplicates and keeps ids sorted.
        TreeSet treeSet = new TreeSet();
        int indexOf = StringUtils.indexOf(string, "part:", 0, false, 6);
        while (indexOf >= 0) {
            int length = string.length();
            i2 = indexOf + 5;
            // The id starts after the five-character "part:". 69 is 5 + 64; a shorter tail fails
            // the length check.
            String substring = string.substring(i2, Math.min(length, indexOf + 69));
            if (isSha256Hex(substring)) treeSet.add(substring);
            // Searching resumes just past "part:", so back-to-back ids are all found.
            indexOf = StringUtils.indexOf(string, "part:", i2, false, 4);
        }
        return CollectionUtils.toList(treeSet);
    }
}
