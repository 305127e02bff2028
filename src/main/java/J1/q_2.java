package J1; public final class q_2 {}
