package J1; public final class u_2 {}
