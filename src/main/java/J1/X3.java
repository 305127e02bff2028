package J1; public final class X3 {}
