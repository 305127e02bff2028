package J1; public final class O3 {}
