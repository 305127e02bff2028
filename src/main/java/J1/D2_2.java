package J1; public final class D2_2 {}
