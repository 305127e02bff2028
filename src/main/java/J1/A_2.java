package J1; public final class A_2 {}
