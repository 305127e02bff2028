package J1; public final class E2_2 {}
