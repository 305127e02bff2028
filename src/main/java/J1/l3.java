package J1; public final class l3 {}
