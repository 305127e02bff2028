package J1; public final class O2_2 {}
