package J1; public final class c2_2 { public static final c2_2 a = new c2_2(); }
