package J1; public final class z2 { public static final z2 a = new z2(); }
