package J1; public final class u1_2 { public static final u1_2 a = new u1_2(); }
