package J1; public final class p0 { public static final p0 a = new p0(); }
