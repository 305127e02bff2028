package J1; public final class W_2 { public static final W_2 a = new W_2(); }
