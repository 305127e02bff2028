package J1; public final class I_2 {}
