package J1; public final class J0_2 { public static final J0_2 a = new J0_2(); }
