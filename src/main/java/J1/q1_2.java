package J1; public final class q1_2 { public static final q1_2 a = new q1_2(); }
