package J1; public final class a3 {}
