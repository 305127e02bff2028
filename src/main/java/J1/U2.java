package J1; public final class U2 {}
