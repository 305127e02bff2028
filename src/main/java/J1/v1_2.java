package J1; public final class v1_2 { public static final v1_2 a = new v1_2(); }
