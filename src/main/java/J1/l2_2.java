package J1; public final class l2_2 { public static final l2_2 a = new l2_2(); }
