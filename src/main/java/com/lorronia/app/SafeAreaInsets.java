/*
 * Immutable value holding four inset sizes, compared and hashed field by field, so two equal sets
 * of insets count as equal.
 */
package com.lorronia.app;

public final class SafeAreaInsets {
    /**
     * @param top the top inset.
     * @param right the right inset.
     * @param bottom the bottom inset.
     * @param left the left inset.
     */
    public SafeAreaInsets(int top, int right, int bottom, int left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }

    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SafeAreaInsets)) return false;
        SafeAreaInsets other = (SafeAreaInsets) o;
        if (this.top != other.top) return false;
        if (this.right != other.right) return false;
        if (this.bottom != other.bottom) return false;
        if (this.left != other.left) return false;
        return true;
    }

    public final int hashCode() {
        // This is the usual 31-multiplier hash in field order, e.g. top 1, right 2, bottom 3, left
        // 4 step through 1, 33, 1026 and then 31810.
        int result = Integer.hashCode(this.top);
        result = 31 * result + Integer.hashCode(this.right);
        result = 31 * result + Integer.hashCode(this.bottom);
        result = 31 * result + Integer.hashCode(this.left);
        return result;
    }

    public final String toString() {
        // The text is labelled Insets rather than with the class name, e.g. Insets(top=0, right=0,
        // bottom=800, left=0).
        return "Insets(top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ", left=" + this.left + ")";
    }

    public final int top;
    public final int right;
    public final int bottom;
    public final int left;
}
