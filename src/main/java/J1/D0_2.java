package J1; public final class D0_2 { public static final D0_2 a = new D0_2(); }
