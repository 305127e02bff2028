package app.compat;

import java.util.Locale;

/** Project names as they are used for file names. */
public abstract class ProjectNames {
    /** The name a project file is saved under; "" when no usable name is left. */
    public static final String baseName(String name) {
        return clean(name);
    }

    /**
     * Path separators, ':' and control characters become '-', a ".future" or ".tffproj" suffix is
     * dropped, and leading and trailing spaces and dots are removed.
     */
    public static final String clean(String name) {
        String s = name.replaceAll("[/\\\\:\\p{Cntrl}]", "-").trim();
        String lower = s.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".future")) {
            s = s.substring(0, s.length() - 7);
        } else if (lower.endsWith(".tffproj")) {
            s = s.substring(0, s.length() - 8);
        }
        return s.replaceAll("^[\\s.]+|[\\s.]+$", "");
    }
}
