package J1; public final class F0_2 { public static final F0_2 a = new F0_2(); }
