package J1; public final class i3 {}
