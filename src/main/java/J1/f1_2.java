package J1; public final class f1_2 { public static final f1_2 a = new f1_2(); }
