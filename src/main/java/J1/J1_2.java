package J1; public final class J1_2 { public static final J1_2 a = new J1_2(); }
