package app.compat;

public abstract class CharMatchUtils {
    /**
     * Compares two chars, optionally ignoring case by comparing their upper- and
     * lowercase forms.
     */
    public static final boolean charsEqual(char a, char b, boolean ignoreCase) {
        if (a == b) return true;
        if (!ignoreCase) return false;
        char upperCase = Character.toUpperCase(a);
        char upperCase2 = Character.toUpperCase(b);
        // The lowercase pass catches letters whose uppercase forms differ but whose lowercase
        // forms match.
        return upperCase == upperCase2 || Character.toLowerCase(upperCase) == Character.toLowerCase(upperCase2);
    }
}
