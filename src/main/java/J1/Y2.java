package J1; public final class Y2 {}
