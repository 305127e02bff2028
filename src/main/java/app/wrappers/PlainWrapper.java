package app.wrappers;

/** Wraps a value source that is not Serializable. */
public final class PlainWrapper implements Wrappable {
    public final Wrappable delegate;

    public PlainWrapper(Wrappable delegate) {
        this.delegate = delegate;
    }
}
