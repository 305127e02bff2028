package app.io;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/** Kotlin's file helpers (kotlin.io.FilesKt) under the names the app calls them by. */
public abstract class FileUtils {
    /** The name without its last extension. */
    public static final String baseName(File file) {
        return FilesKt.getNameWithoutExtension(file);
    }

    public static final String nameWithoutExtension(File file) {
        return FilesKt.getNameWithoutExtension(file);
    }

    /** The text after the last '.' of the name, or "". */
    public static final String extension(File file) {
        return FilesKt.getExtension(file);
    }

    /** Copies source over target, replacing it. */
    public static final void copy(File source, File target) {
        FilesKt.copyTo(source, target, true, 8192);
    }

    public static final void copyTo(File source, File target) {
        FilesKt.copyTo(source, target, true, 8192);
    }

    /** Deletes the file, or the directory with everything in it. */
    public static final boolean clearDir(File file) {
        return FilesKt.deleteRecursively(file);
    }

    public static final boolean deleteTree(File file) {
        return FilesKt.deleteRecursively(file);
    }

    public static final void writeText(File file, String text) {
        FilesKt.writeText(file, text, Charsets.UTF_8);
    }

    public static final void writeBytes(File file, byte[] bytes) {
        FilesKt.writeBytes(file, bytes);
    }
}
