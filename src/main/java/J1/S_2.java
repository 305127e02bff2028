package J1; public final class S_2 { public static final S_2 a = new S_2(); }
