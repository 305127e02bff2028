package J1; public final class p2_2 { public static final p2_2 a = new p2_2(); }
