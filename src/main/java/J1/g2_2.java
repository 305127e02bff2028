package J1; public final class g2_2 { public static final g2_2 a = new g2_2(); }
