package J1; public final class u2_2 { public static final u2_2 a = new u2_2(); }
