package J1; public final class H_2 {}
