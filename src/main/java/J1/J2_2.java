package J1; public final class J2_2 {}
