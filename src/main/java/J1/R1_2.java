package J1; public final class R1_2 { public static final R1_2 a = new R1_2(); }
