/*
 * Immutable value of left, top, right and bottom insets, with conversion to and from the platform
 * Insets and value-based equality and hashing.
 */
package app.compat2;

import android.graphics.Insets;

public final class Insets2 {

  /**
   * A shared all-zero instance that of() returns instead of allocating a new one.
   */
  public static final Insets2 EMPTY = new Insets2(0, 0, 0, 0);

  public final int left;
  public final int top;
  public final int right;
  public final int bottom;

  public static Insets2 of(int left, int top, int right, int bottom) {
    // The OR of the four values is zero only when every edge is zero, because negative values set
    // bits. So of(0,0,0,0) returns EMPTY, while of(0,-1,0,0) ORs to -1 and allocates a new
    // instance.
    if ((left | top | right | bottom) == 0) return EMPTY;
    return new Insets2(left, top, right, bottom);
  }

  /** Converts an {@link android.graphics.Insets} to an instance of this class. */
  public static Insets2 fromPlatform(Insets insets) {
    return of(insets.left, insets.top, insets.right, insets.bottom);
  }

  /** Converts this instance to a framework {@link Insets} instance. */
  public final Insets toPlatform() {
    return Insets.of(left, top, right, bottom);
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || Insets2.class != obj.getClass()) return false;
    Insets2 other = (Insets2) obj;
    if (this.bottom != other.bottom) return false;
    if (this.left != other.left) return false;
    if (this.right != other.right) return false;
    if (this.top != other.top) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    // Example: for (1,2,3,4) the hash is ((1*31+2)*31+3)*31+4 = 31810.
    int result = left;
    result = 31 * result + top;
    result = 31 * result + right;
    result = 31 * result + bottom;
    return result;
  }

  @Override
  public final String toString() {
    return "Insets{" + "left=" + left + ", top=" + top + ", right=" + right
           + ", bottom=" + bottom + '}';
  }

  /**
   * The constructor is public, so callers can bypass of() and create a separate zero instance;
   * that instance still equals EMPTY.
   */
  public Insets2(int left, int top, int right, int bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }
}
