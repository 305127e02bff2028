package g0;

/** A media3 callback interface that PhotoExporter implements with empty methods. */
public interface v {
    void o(w value);

    void i();

    void m();
}
