package J1; public final class x4 {}
