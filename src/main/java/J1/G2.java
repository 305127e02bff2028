package J1; public final class G2 {}
