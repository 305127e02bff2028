package J1; public final class w1_2 { public static final w1_2 a = new w1_2(); }
