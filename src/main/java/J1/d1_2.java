package J1; public final class d1_2 { public static final d1_2 a = new d1_2(); }
