package J1; public final class g0_2 { public static final g0_2 a = new g0_2(); }
