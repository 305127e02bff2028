package J1; public final class X_2 { public static final X_2 a = new X_2(); }
