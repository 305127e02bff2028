package eventstore;

/** Work run under the store's guard. */
public interface EventStoreCallback {
    Object execute();
}
