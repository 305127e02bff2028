package J1; public final class Q0_2 { public static final Q0_2 a = new Q0_2(); }
