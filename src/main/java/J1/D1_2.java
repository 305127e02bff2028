package J1; public final class D1_2 { public static final D1_2 a = new D1_2(); }
