package J1; public final class Q3 {}
