package J1; public final class E1_2 { public static final E1_2 a = new E1_2(); }
