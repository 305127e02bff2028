package J1; public final class o3 {}
