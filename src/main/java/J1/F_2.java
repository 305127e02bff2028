package J1; public final class F_2 {}
