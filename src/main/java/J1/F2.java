package J1; public final class F2 {}
