package E2;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/** kotlin.io.FilesKt: extension (c), readText (e) and writeText (g), in UTF-8. */
public final class l_2 {
    public static String c(File file) {
        return FilesKt.getExtension(file);
    }

    public static String e(File file) {
        return FilesKt.readText(file, Charsets.UTF_8);
    }

    public static void g(File file, String text) {
        FilesKt.writeText(file, text, Charsets.UTF_8);
    }
}
