package J1; public final class X0_2 { public static final X0_2 a = new X0_2(); }
