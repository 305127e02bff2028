package app.regex;

import java.util.List;

/** The group values of a regex match, by index (0 is the whole match). */
public final class MatchGroups {
    private final List<String> values;

    public MatchGroups(List<String> values) {
        this.values = values;
    }

    public String get(int index) {
        return values.get(index);
    }
}
