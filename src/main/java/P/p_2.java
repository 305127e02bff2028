package P;

/** media3's ListenerSet.Event. */
public interface p_2 {
    void c(Object listener);
}
