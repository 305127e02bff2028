package J1; public final class Q1_2 { public static final Q1_2 a = new Q1_2(); }
