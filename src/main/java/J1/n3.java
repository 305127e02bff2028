package J1; public final class n3 {}
