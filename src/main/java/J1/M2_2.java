package J1; public final class M2_2 {}
