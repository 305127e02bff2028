package J1; public final class e2_2 { public static final e2_2 a = new e2_2(); }
