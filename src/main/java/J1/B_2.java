/*
 * Formats the error text for a position index that is out of range.
 */
package J1;

import com.google.common.base.Strings;

/** Guava Preconditions.badPositionIndex: the message for a position outside 0..size. */
public final class B_2 {
    public static String c(String desc, int index, int size) {
        if (index < 0) {
            return Strings.lenientFormat("%s (%s) must not be negative", desc, index);
        }
        // This is reached only for an index of 0 or more; index 5 with size 3 gives "desc (5) must
        // not be greater than size (3)".
        if (size < 0) {
            throw new IllegalArgumentException("negative size: " + size);
        }
        return Strings.lenientFormat("%s (%s) must not be greater than size (%s)", desc, index, size);
    }
}
