package J1; public final class U0_2 { public static final U0_2 a = new U0_2(); }
