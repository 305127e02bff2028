package J1; public final class j0_2 { public static final j0_2 a = new j0_2(); }
