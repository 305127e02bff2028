package J1; public final class R2 {}
