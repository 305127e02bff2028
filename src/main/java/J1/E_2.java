package J1; public final class E_2 {}
