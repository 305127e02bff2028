package J1; public final class N2_2 {}
