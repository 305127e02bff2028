package J1; public final class L0_2 { public static final L0_2 a = new L0_2(); }
