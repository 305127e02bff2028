package J1; public final class b1_2 { public static final b1_2 a = new b1_2(); }
