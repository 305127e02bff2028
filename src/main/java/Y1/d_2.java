package Y1;

/** An object encoder: encodes a value into a context. */
public interface d_2 {
    void a(Object value, Object context);
}
