package J1; public final class K1_2 { public static final K1_2 a = new K1_2(); }
