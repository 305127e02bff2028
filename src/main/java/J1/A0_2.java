package J1; public final class A0_2 { public static final A0_2 a = new A0_2(); }
