package J1; public final class I1_2 { public static final I1_2 a = new I1_2(); }
