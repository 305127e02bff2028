package J1; public final class X1 { public static final X1 a = new X1(); }
