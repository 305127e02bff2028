package eventstore;

/** One name/value metadata pair of a stored event. */
public final class EventMetadata {

    public final String name;
    public final String value;

    public EventMetadata(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
