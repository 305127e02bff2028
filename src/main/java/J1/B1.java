package J1; public final class B1 { public static final B1 a = new B1(); }
