package J1; public final class P_2 { public static final P_2 a = new P_2(); }
