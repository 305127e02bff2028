package S0;

/** media3's MediaSessionImpl as a session task reads it: h() is whether it is released, t its player. */
public abstract class y0_2 {
    public u1_2 t;

    public abstract boolean h();
}
