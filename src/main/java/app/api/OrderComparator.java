/*
 * Compares in one of two ways chosen by mode: mode 0 orders JSON objects through a SortComparator
 * delegate, and any other mode orders string keys by the Integer positions stored in a
 * LinkedHashMap delegate. The delegate must match the mode, or the casts throw ClassCastException.
 */
package app.api;

import app.compat.Comparisons;

import java.util.Comparator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class OrderComparator implements Comparator {
  public final int          mode;
  public final Object       delegate;

  public OrderComparator(int mode, Object delegate) {
    this.mode = mode;
    this.delegate = delegate;
  }

  @Override
  public final int compare(Object first, Object second) {
	switch(this.mode) {
        case 0:
         // Delegate first; ties are broken by the "when" field, newest first.
         int i = ((SortComparator)this.delegate).compare(first, second);
         // Passing second before first reverses the "when" comparison.
         return i == 0 ? Comparisons.compare(((JSONObject)second).optString("when"), ((JSONObject)first).optString("when")) : i;
         default:
          // Order keys by their position in the map; unknown keys go last.
          String sourceString = (String)first;
          LinkedHashMap base = (LinkedHashMap)this.delegate;
          Integer sourceIndex = (Integer)base.get(sourceString);
          // Example: with map {a=0, b=1}, compare("b", "z") compares 1 with Integer.MAX_VALUE, and
          // two unmapped keys compare equal.
          sourceIndex = sourceIndex != null ? sourceIndex.intValue() : Integer.MAX_VALUE;
          Integer element = (Integer)base.get((String)second);
          return Comparisons.compare(sourceIndex, element != null ? element.intValue() : Integer.MAX_VALUE);
	}
  }
}
