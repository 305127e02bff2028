package J1; public final class A3 {}
