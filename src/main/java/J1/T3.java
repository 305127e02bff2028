package J1; public final class T3 {}
