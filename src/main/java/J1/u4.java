package J1; public final class u4 {}
