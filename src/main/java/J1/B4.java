package J1; public final class B4 {}
