package J1; public final class U1_2 { public static final U1_2 a = new U1_2(); }
