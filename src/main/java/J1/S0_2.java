package J1; public final class S0_2 { public static final S0_2 a = new S0_2(); }
