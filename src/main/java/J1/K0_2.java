package J1; public final class K0_2 { public static final K0_2 a = new K0_2(); }
