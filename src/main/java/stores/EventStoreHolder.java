package stores;

/** Holds the event store. */
public final class EventStoreHolder {

    public Object store;
}
