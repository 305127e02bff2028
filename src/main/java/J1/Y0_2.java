package J1; public final class Y0_2 { public static final Y0_2 a = new Y0_2(); }
