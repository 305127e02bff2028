package J1; public final class I0_2 { public static final I0_2 a = new I0_2(); }
