package c0;

import java.util.regex.Matcher;

/**
 * The replacement TranscriptStore.censor puts in place of a matched word (a Q2.e_2 match of its
 * three-group pattern): the first group as it is, a star for each character of the second, then
 * the rest of the word.
 */
public final class b_2 {
    public final int kind;

    public b_2(int kind) {
        this.kind = kind;
    }

    public final CharSequence c_3(Object matchResult) {
        Matcher matcher = ((Q2.e_2) matchResult).a;
        StringBuilder masked = new StringBuilder(matcher.group(1));
        for (int i = matcher.group(2).length(); i > 0; i--) {
            masked.append('*');
        }
        return masked.append(matcher.group(3));
    }
}
