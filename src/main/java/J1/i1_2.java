package J1; public final class i1_2 { public static final i1_2 a = new i1_2(); }
