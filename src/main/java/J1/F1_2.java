package J1; public final class F1_2 { public static final F1_2 a = new F1_2(); }
