package J1; public final class M_2 {}
