package J1; public final class h3 {}
