package J1; public final class N3 {}
