package app.encoding;

/** Encodes a value into a context (an encoder's single method). */
public interface ThrowingCallback {
    void invoke(Object value, Object context);
}
