package J1; public final class B2_2 {}
