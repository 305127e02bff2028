package J1; public final class W2 {}
