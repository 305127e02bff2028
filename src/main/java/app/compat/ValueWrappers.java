package app.compat;

import java.io.Serializable;

import app.wrappers.PlainWrapper;
import app.wrappers.SerializableWrapper;
import app.wrappers.Wrappable;

public abstract class ValueWrappers {
    /**
     * Returns the value unchanged if it is already a wrapper. Otherwise wraps it in
     * {@link SerializableWrapper} if it is {@link Serializable}, else in {@link PlainWrapper}.
     */
    public static Wrappable wrapSerializable(Wrappable value) {
        // Existing wrappers pass through, so wrapping never nests.
        if (value instanceof PlainWrapper || value instanceof SerializableWrapper) return value;
        // Checked after the wrapper test, so only unwrapped values reach here.
        if (value instanceof Serializable) return new SerializableWrapper(value);
        return new PlainWrapper(value);
    }
}
