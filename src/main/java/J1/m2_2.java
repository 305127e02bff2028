package J1; public final class m2_2 { public static final m2_2 a = new m2_2(); }
