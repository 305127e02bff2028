package J1; public final class K_2 {}
