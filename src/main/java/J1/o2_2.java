package J1; public final class o2_2 { public static final o2_2 a = new o2_2(); }
