package J1; public final class H1_2 { public static final H1_2 a = new H1_2(); }
