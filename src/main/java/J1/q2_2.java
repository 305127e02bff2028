package J1; public final class q2_2 { public static final q2_2 a = new q2_2(); }
