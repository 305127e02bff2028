/*
 * Converts between datatransport Priority values and the ints 0, 1 and 2. A static block fills
 * both lookup tables once, and each method reads only one of them.
 */
package app.priority;

import app.compat.Registrar;

import android.util.SparseArray;

import com.google.android.datatransport.Priority;

import java.util.HashMap;

public abstract class PriorityMapping {

    // two-way mapping between priorities and their stored int values
    public static final HashMap<Priority, Integer> valueByPriority = new HashMap<>();
    public static final SparseArray<Priority> priorityByValue = new SparseArray<>();

    static {
        valueByPriority.put(Priority.DEFAULT, 0);
        valueByPriority.put(Priority.VERY_LOW, 1);
        valueByPriority.put(Priority.HIGHEST, 2);
        // HashMap iteration order is unspecified, so keys can reach append out of ascending order;
        // SparseArray.append still stores them correctly in that case.
        for (Priority priority : valueByPriority.keySet()) {
            priorityByValue.append(valueByPriority.get(priority), priority);
        }
    }

    public static int priorityToValue(Priority jobPriority) {
        Integer result = valueByPriority.get(jobPriority);
        if (result == null) {
            throw new IllegalStateException("PriorityMapping is missing known Priority value "
                    + jobPriority);
        }
        return result;
    }

    /**
     * For example, 1 yields VERY_LOW, while 3 or any other value that is not one of the three
     * stored keys throws IllegalArgumentException.
     */
    public static Priority valueToPriority(int priorityValue) {
        Priority result = priorityByValue.get(priorityValue);
        if (result == null) {
            throw new IllegalArgumentException(Registrar.concat(priorityValue, "Unknown Priority for value "));
        }
        return result;
    }
}
