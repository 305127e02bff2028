package J1; public final class Z0_2 { public static final Z0_2 a = new Z0_2(); }
