package J1; public final class r_2 {}
