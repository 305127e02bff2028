package J1; public final class u0_2 { public static final u0_2 a = new u0_2(); }
