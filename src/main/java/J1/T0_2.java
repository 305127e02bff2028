package J1; public final class T0_2 { public static final T0_2 a = new T0_2(); }
