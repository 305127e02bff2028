package J1; public final class c1_2 { public static final c1_2 a = new c1_2(); }
