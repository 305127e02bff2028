package J1; public final class t1_2 { public static final t1_2 a = new t1_2(); }
