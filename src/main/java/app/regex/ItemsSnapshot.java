package app.regex;

import java.util.ArrayList;
import java.util.List;

/** A copy of an item list, taken so later changes to the source list are not seen. */
public final class ItemsSnapshot extends ArrayList<Object> {
    private ItemsSnapshot(List<?> items) {
        super(items);
    }

    public static ItemsSnapshot from(List<?> items) {
        return new ItemsSnapshot(items);
    }
}
