package J1; public final class n1_2 { public static final n1_2 a = new n1_2(); }
