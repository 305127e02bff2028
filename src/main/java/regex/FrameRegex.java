package regex;

import java.util.regex.Pattern;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import text.RegexMatch;

/** A compiled pattern (kotlin.text.Regex) built with java.util.regex flags. */
public final class FrameRegex {
    private final Regex regex;

    public FrameRegex(int flags, String pattern) {
        this.regex = new Regex(Pattern.compile(pattern, flags));
    }

    /** The first match in input, or null. */
    public static RegexMatch find(FrameRegex regex, CharSequence input) {
        MatchResult match = regex.regex.find(input, 0);
        return match != null ? new RegexMatch(match) : null;
    }
}
