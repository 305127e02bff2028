package S0;

/** A media3 controller task run on MediaControllerImplBase. */
public interface k1_2 {
    void i(P_2 controller);
}
