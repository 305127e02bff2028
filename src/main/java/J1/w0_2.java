package J1; public final class w0_2 { public static final w0_2 a = new w0_2(); }
