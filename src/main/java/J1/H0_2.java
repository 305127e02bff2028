package J1; public final class H0_2 { public static final H0_2 a = new H0_2(); }
