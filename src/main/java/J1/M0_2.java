package J1; public final class M0_2 { public static final M0_2 a = new M0_2(); }
