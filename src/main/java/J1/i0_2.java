package J1; public final class i0_2 { public static final i0_2 a = new i0_2(); }
