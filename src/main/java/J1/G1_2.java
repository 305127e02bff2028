package J1; public final class G1_2 { public static final G1_2 a = new G1_2(); }
