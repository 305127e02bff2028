package J1; public final class n0_2 { public static final n0_2 a = new n0_2(); }
