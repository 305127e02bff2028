package J1; public final class r4 {}
