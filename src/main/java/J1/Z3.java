package J1; public final class Z3 {}
