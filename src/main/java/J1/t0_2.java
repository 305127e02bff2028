package J1; public final class t0_2 { public static final t0_2 a = new t0_2(); }
