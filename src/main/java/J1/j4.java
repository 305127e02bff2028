package J1; public final class j4 {}
