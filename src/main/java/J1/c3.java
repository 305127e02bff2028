package J1; public final class c3 {}
