package J1; public final class t4 {}
