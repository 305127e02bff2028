package J1; public final class P2_2 {}
