package J1; public final class d0_2 { public static final d0_2 a = new d0_2(); }
