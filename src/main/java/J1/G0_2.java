package J1; public final class G0_2 { public static final G0_2 a = new G0_2(); }
