package J1; public final class Q_2 { public static final Q_2 a = new Q_2(); }
