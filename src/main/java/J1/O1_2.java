package J1; public final class O1_2 { public static final O1_2 a = new O1_2(); }
