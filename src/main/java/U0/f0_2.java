package U0;

/** A media3-transformer listener. */
public interface f0_2 {
    void g(J_2 value);
}
