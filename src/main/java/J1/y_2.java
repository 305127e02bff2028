package J1; public final class y_2 {}
