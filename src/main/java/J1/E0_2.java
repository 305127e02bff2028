package J1; public final class E0_2 { public static final E0_2 a = new E0_2(); }
