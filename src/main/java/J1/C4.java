package J1; public final class C4 {}
