package J1; public final class M3 {}
