package J1; public final class C0_2 { public static final C0_2 a = new C0_2(); }
