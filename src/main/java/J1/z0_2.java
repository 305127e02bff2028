package J1; public final class z0_2 { public static final z0_2 a = new z0_2(); }
