package J1; public final class n_2 {}
