package J1; public final class K2 {}
