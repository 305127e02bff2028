package J1; public final class J3 {}
