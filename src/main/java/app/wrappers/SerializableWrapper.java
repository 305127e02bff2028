package app.wrappers;

import java.io.Serializable;

/** Wraps a Serializable value source, staying Serializable itself. */
public final class SerializableWrapper implements Wrappable, Serializable {
    public final Wrappable delegate;

    public SerializableWrapper(Wrappable delegate) {
        this.delegate = delegate;
    }
}
