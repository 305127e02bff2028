package app.compat;

/**
 * Every instance equals every other and returns one constant hash code, keeping equals and
 * hashCode consistent; toString returns a fixed description.
 */
public final class LoggingOptions {
    @Override
    public final boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof LoggingOptions)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        return 1269983555;
    }

    @Override
    public final String toString() {
        return "MLKitLoggingOptions{libraryName=vision-common, enableFirelog=true, firelogEventType=1}";
    }
}
