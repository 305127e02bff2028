package J1; public final class a1_2 { public static final a1_2 a = new a1_2(); }
