package J1; public final class b0_2 { public static final b0_2 a = new b0_2(); }
