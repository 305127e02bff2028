package Q2;

import java.util.regex.Matcher;

/** One match of a Regex (kotlin.text.MatcherMatchResult): a is the matcher, b the searched text. */
public final class e_2 {
    public final Matcher a;
    public final String b;

    public e_2(Matcher matcher, CharSequence input) {
        this.a = matcher;
        this.b = input.toString();
    }

    /** The matched range; its end is inclusive. */
    public final Range b() {
        return new Range(a.start(), a.end() - 1);
    }

    public static final class Range {
        public final int g;
        public final int h;

        public Range(int g, int h) {
            this.g = g;
            this.h = h;
        }
    }
}
