package J1; public final class A2_2 { public static final A2_2 a = new A2_2(); }
