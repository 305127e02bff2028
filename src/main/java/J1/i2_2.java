package J1; public final class i2_2 { public static final i2_2 a = new i2_2(); }
