package J1; public final class N_2 {}
