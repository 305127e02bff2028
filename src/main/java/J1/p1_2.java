package J1; public final class p1_2 { public static final p1_2 a = new p1_2(); }
