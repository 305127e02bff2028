package J1; public final class r2_2 { public static final r2_2 a = new r2_2(); }
