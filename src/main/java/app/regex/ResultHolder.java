package app.regex;

import java.util.List;

/** Holds the latest list of results, set by one step and read by the next. */
public final class ResultHolder {
    private volatile List<?> value;

    public List<?> get() {
        return value;
    }

    public void set(List<?> value) {
        this.value = value;
    }
}
