package J1; public final class x2_2 { public static final x2_2 a = new x2_2(); }
