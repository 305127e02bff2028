package J1; public final class v0_2 { public static final v0_2 a = new v0_2(); }
