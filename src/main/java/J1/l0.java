package J1; public final class l0 { public static final l0 a = new l0(); }
