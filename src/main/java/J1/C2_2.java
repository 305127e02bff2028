package J1; public final class C2_2 {}
