package J1; public final class L1 { public static final L1 a = new L1(); }
