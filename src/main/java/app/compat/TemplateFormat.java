/*
 * Turns every argument into a string first, then scans the template left to right, putting each
 * argument in place of the next %s marker.
 */
package app.compat;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Imitates {@code Strings.lenientFormat}: {@code %s} placeholders, null args as
 * {@code "null"}, extra args appended in brackets.
 */
public abstract class TemplateFormat {
    public static String format(String template, Object... args) {
        // Overwrites the args array in place, so an array passed directly by the caller comes back
        // holding strings.
        for (int i = 0; i < args.length; i++) {
            Object v = args[i];
            if (v == null) {
                v = "null";
            } else {
                try {
                    v = v.toString();
                } catch (Exception e) {
                    String cls = v.getClass().getName();
                    String id = Integer.toHexString(System.identityHashCode(v));
                    Logger.getLogger("com.google.common.base.Strings")
                            .log(Level.WARNING, "Exception during lenientFormat for " + cls + "@" + id, e);
                    v = "<" + cls + "@" + id + " threw " + e.getClass().getName() + ">";
                }
            }
            args[i] = v;
        }
        int templateStart = 0;
        int i = 0;
        StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
        // Stops when arguments run out or no %s remains; unused markers stay literal, so format("a
        // %s b %s", "x") gives "a x b %s".
        while (i < args.length) {
            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }
            builder.append(template, templateStart, placeholderStart);
            builder.append(args[i++]);
            templateStart = placeholderStart + "%s".length();
        }
        builder.append(template, templateStart, template.length());
        // Leftover arguments go in brackets: format("%s-%s", 1, 2, 3) gives "1-2 [3]".
        if (i < args.length) {
            builder.append(" [");
            int i0 = i + 1;
            builder.append(args[i]);
            for (int j = i0; j < args.length; j++) {
                builder.append(", ");
                builder.append(args[j]);
            }
            builder.append(']');
        }
        return builder.toString();
    }
}
