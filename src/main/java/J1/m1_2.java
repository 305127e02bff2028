package J1; public final class m1_2 { public static final m1_2 a = new m1_2(); }
