package J1; public final class F3 {}
