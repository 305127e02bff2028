package J1; public final class T1_2 { public static final T1_2 a = new T1_2(); }
