package S0;

/** media3's MediaUtils, as the controller's position update uses it. */
public final class n1_2 {
    /** Whether both positions are in the same period or ad. */
    public static boolean d(B1 a, B1 b) {
        return java.util.Objects.equals(a.period, b.period);
    }
}
