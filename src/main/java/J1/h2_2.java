package J1; public final class h2_2 { public static final h2_2 a = new h2_2(); }
