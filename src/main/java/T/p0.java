package T;

/** A media3 transformer listener given a value. */
public interface p0 {
    void b(M.y0_2 value);
}
