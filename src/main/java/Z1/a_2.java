package Z1;

/** The encoder registry: one encoder per message type. */
public interface a_2 {
    void a(Class<?> type, Object encoder);
}
