package J1; public final class y2_2 { public static final y2_2 a = new y2_2(); }
