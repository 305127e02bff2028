package J1; public final class E3 {}
