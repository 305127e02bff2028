package J1; public final class k4 {}
