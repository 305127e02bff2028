/*
 * Wraps one kotlin MatchResult and exposes its group values.
 */
package text;

import app.regex.MatchGroups;
import kotlin.text.MatchResult;

/** One match found by regex.FrameRegex. */
public final class RegexMatch {
    private final MatchResult match;

    public RegexMatch(MatchResult match) {
        this.match = match;
    }

    /**
     * Builds a new MatchGroups from the match's group values on each call.
     */
    public MatchGroups groups() {
        return new MatchGroups(match.getGroupValues());
    }
}
