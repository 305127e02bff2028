package J1; public final class P0_2 { public static final P0_2 a = new P0_2(); }
