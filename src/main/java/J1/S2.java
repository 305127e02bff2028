package J1; public final class S2 {}
