package J1; public final class v2_2 { public static final v2_2 a = new v2_2(); }
