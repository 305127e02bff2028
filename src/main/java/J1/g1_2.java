package J1; public final class g1_2 { public static final g1_2 a = new g1_2(); }
