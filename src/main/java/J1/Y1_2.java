package J1; public final class Y1_2 { public static final Y1_2 a = new Y1_2(); }
