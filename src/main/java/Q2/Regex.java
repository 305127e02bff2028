package Q2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A compiled regular expression (kotlin.text.Regex); a finds the first match. */
public final class Regex {
    public final Pattern pattern;

    public Regex(int flags, String pattern) {
        this.pattern = Pattern.compile(pattern, flags);
    }

    /** The first match in input, or null. */
    public static e_2 a(Regex regex, CharSequence input) {
        Matcher matcher = regex.pattern.matcher(input);
        return matcher.find(0) ? new e_2(matcher, input) : null;
    }
}
