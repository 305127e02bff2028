package J1; public final class j1 { public static final j1 a = new j1(); }
