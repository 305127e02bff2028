package app.api;

import app.compat.Comparisons;

import kotlin.Pair;

import java.io.File;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * kind selects the ordering. 0 sorts by the first array element, 1 and 2 by "start" (missing
 * counts as 0), 3 and 4 descending, 5 by file name, and anything else by Pair key.
 */
public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0:
                return Comparisons.compare(((double[]) first)[0], ((double[]) second)[0]);
            case 1:
                return Comparisons.compare(((JSONObject) first).optDouble("start", 0.0d), ((JSONObject) second).optDouble("start", 0.0d));
            case 2:
                return Comparisons.compare(((JSONObject) first).optDouble("start", 0.0d), ((JSONObject) second).optDouble("start", 0.0d));
            case 3:
                // Newest first
                return Comparisons.compare(((JSONObject) second).optString("when"), ((JSONObject) first).optString("when"));
            case 4:
                // Highest score first
                return Comparisons.compare(((JSONObject) second).optInt("score"), ((JSONObject) first).optInt("score"));
            case 5:
                return Comparisons.compare(((File) first).getName(), ((File) second).getName());
            default:
                // The key is cast to Integer, so any other key type throws ClassCastException.
                return Comparisons.compare((Integer) ((Pair) first).getFirst(), (Integer) ((Pair) second).getFirst());
        }
    }
}
