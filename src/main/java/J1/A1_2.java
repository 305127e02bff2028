package J1; public final class A1_2 { public static final A1_2 a = new A1_2(); }
