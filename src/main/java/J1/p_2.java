package J1; public final class p_2 {}
