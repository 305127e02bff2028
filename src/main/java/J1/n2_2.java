package J1; public final class n2_2 { public static final n2_2 a = new n2_2(); }
