package J1; public final class d4 {}
