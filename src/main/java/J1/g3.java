package J1; public final class g3 {}
