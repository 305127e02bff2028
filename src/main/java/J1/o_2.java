package J1; public final class o_2 {}
