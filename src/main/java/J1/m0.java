package J1; public final class m0 { public static final m0 a = new m0(); }
