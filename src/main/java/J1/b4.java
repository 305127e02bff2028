package J1; public final class b4 {}
