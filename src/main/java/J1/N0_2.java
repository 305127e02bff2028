package J1; public final class N0_2 { public static final N0_2 a = new N0_2(); }
