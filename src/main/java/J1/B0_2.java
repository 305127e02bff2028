package J1; public final class B0_2 { public static final B0_2 a = new B0_2(); }
