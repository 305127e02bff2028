package J1; public final class f0_2 { public static final f0_2 a = new f0_2(); }
