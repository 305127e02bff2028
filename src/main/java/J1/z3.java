package J1; public final class z3 {}
