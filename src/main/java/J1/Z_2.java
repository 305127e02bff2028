package J1; public final class Z_2 { public static final Z_2 a = new Z_2(); }
