package J1; public final class M1_2 { public static final M1_2 a = new M1_2(); }
