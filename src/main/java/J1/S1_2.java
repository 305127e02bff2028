package J1; public final class S1_2 { public static final S1_2 a = new S1_2(); }
