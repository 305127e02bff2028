package J1; public final class y1_2 { public static final y1_2 a = new y1_2(); }
