package J1; public final class y4 {}
