package J1; public final class t2_2 { public static final t2_2 a = new t2_2(); }
