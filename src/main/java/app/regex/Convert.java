package app.regex;

import java.util.ArrayList;
import java.util.List;

/** A copy of an item list, taken so later changes to the source list are not seen. */
public final class Convert extends ArrayList<Object> {
    private Convert(List<?> items) {
        super(items);
    }

    public static Convert from(List<?> items) {
        return new Convert(items);
    }
}
