package J1; public final class f4 {}
