package J1; public final class w2_2 { public static final w2_2 a = new w2_2(); }
