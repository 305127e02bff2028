/*
 * Immutable value of three strings (kind, ref and name) with field-by-field equality, a hash built
 * with a multiplier of 31 and a readable toString.
 */
package app.camera;

import kotlin.jvm.internal.Intrinsics;

public final class RecordItem {
  public final String ref;
  public final String kind;
  public final String itemName;

  /**
   * The constructor takes kind first, then ref, then name, which is not the order the fields are
   * declared in.
   */
  public RecordItem(String kind, String ref, String name) {
    this.kind = kind; this.ref = ref; this.itemName = name;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof RecordItem)) return false;
    RecordItem that = (RecordItem) o;
    return Intrinsics.areEqual(this.kind, that.kind) && Intrinsics.areEqual(ref, that.ref) && Intrinsics.areEqual(itemName, that.itemName);
  }

  @Override
  public final int hashCode() {
    // hashCode calls hashCode on each field, so all three must be non-null here, while equals
    // compares them with null-tolerant areEqual.
    int h = this.kind.hashCode();
    h = (h * 31) + ref.hashCode();
    h = (h * 31) + itemName.hashCode();
    return h;
  }

  @Override
  public final String toString() {
    return new StringBuilder("Item(kind=")
      .append(this.kind).append(", ref=").append(ref)
      .append(", name=").append(itemName).append(")")
      .toString();
  }
}
