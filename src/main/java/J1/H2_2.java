package J1; public final class H2_2 {}
