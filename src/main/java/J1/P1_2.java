package J1; public final class P1_2 { public static final P1_2 a = new P1_2(); }
