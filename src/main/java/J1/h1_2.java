package J1; public final class h1_2 { public static final h1_2 a = new h1_2(); }
