package store;

/** datatransport's EventStoreConfig: how old an event may get before clean-up drops it. */
public final class StoreConfig {
    public static final StoreConfig DEFAULT = new StoreConfig(7L * 24 * 60 * 60 * 1000);

    public final long cleanUpAgeMs;

    public StoreConfig(long cleanUpAgeMs) {
        this.cleanUpAgeMs = cleanUpAgeMs;
    }
}
