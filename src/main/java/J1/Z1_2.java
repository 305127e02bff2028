package J1; public final class Z1_2 { public static final Z1_2 a = new Z1_2(); }
