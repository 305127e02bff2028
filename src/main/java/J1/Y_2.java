package J1; public final class Y_2 { public static final Y_2 a = new Y_2(); }
