package J1; public final class Q2_2 {}
