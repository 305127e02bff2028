package J1; public final class L2_2 {}
