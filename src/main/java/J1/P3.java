package J1; public final class P3 {}
