package J1; public final class O0_2 { public static final O0_2 a = new O0_2(); }
