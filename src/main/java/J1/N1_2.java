package J1; public final class N1_2 { public static final N1_2 a = new N1_2(); }
