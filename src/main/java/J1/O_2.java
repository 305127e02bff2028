package J1; public final class O_2 { public static final O_2 a = new O_2(); }
