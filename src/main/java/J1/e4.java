package J1; public final class e4 {}
