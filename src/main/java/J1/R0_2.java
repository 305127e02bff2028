package J1; public final class R0_2 { public static final R0_2 a = new R0_2(); }
